package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HWatch (called members only): a subscription to records' changes. */
public abstract class HWatch {
    public abstract String id();

    public abstract HNum lease();

    /** Adds the records and returns their current rows. */
    public abstract HGrid sub(HRef[] ids);

    public abstract void unsub(HRef[] ids);

    /** Rows of the records changed since the last poll. */
    public abstract HGrid pollChanges();

    /** Rows of all watched records. */
    public abstract HGrid pollRefresh();

    public abstract void close();

    public abstract boolean isOpen();
}

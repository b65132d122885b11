package org.projecthaystack;

/** Stand-in for the Haystack toolkit's HVal (called members only): the supertype of all values. */
public abstract class HVal {
    /** The value in Zinc form. */
    public abstract String toZinc();

    @Override
    public String toString() {
        return toZinc();
    }
}

package com.serotonin.web.mail;

import java.io.File;

/** Stand-in core: a file attached to an email under a name. */
public abstract class EmailAttachment {
    private final String name;

    protected EmailAttachment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract File getFile();

    public static class FileAttachment extends EmailAttachment {
        private final File file;

        public FileAttachment(String name, File file) {
            super(name);
            this.file = file;
        }

        @Override
        public File getFile() {
            return file;
        }
    }
}

package com.serotonin.web.mail;

import java.io.File;

/** Stand-in core: a part of an email that its HTML shows by content id (cid:). */
public abstract class EmailInline {
    private final String contentId;

    protected EmailInline(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public abstract File getFile();

    /** An inline part from a file. */
    public static class FileInline extends EmailInline {
        private final File file;

        public FileInline(String contentId, File file) {
            super(contentId);
            this.file = file;
        }

        public FileInline(String contentId, String filename) {
            this(contentId, new File(filename));
        }

        @Override
        public File getFile() {
            return file;
        }
    }
}

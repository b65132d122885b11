package com.serotonin.web.mail;

import java.util.ArrayList;
import java.util.List;

/** Stand-in core: the text, HTML, inline images and attachments of an email. */
public class EmailContent {
    private final String plainContent;
    private final String htmlContent;
    private final String encoding;
    private final List<EmailInline> inlines = new ArrayList<>();
    private final List<EmailAttachment> attachments = new ArrayList<>();

    public EmailContent(String plainContent, String htmlContent, String encoding) {
        this.plainContent = plainContent;
        this.htmlContent = htmlContent;
        this.encoding = encoding == null ? "UTF-8" : encoding;
    }

    public void addInline(EmailInline inline) {
        inlines.add(inline);
    }

    public void addAttachment(EmailAttachment attachment) {
        attachments.add(attachment);
    }

    public String getPlainContent() {
        return plainContent;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public String getEncoding() {
        return encoding;
    }

    public List<EmailInline> getInlines() {
        return inlines;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }
}

package com.serotonin.m2m2.rt.maint.work;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.email.PostEmailRunnable;
import com.serotonin.web.mail.EmailAttachment;
import com.serotonin.web.mail.EmailContent;
import com.serotonin.web.mail.EmailInline;

/**
 * Stand-in core: sends an email in the background. There is no mail server here: each email is written as an
 * .eml file (MIME, with its inline parts and attachments) in the folder emails/ of the home folder.
 */
public class EmailWorkItem implements WorkItem {
    private static final Log LOG = LogFactory.getLog(EmailWorkItem.class);
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private final InternetAddress[] to;
    private final String subject;
    private final EmailContent content;
    private final PostEmailRunnable[] postSendExecution;

    private EmailWorkItem(InternetAddress[] to, String subject, EmailContent content,
            PostEmailRunnable[] postSendExecution) {
        this.to = to;
        this.subject = subject;
        this.content = content;
        this.postSendExecution = postSendExecution;
    }

    public static void queueEmail(String[] toAddrs, String subject, EmailContent content,
            PostEmailRunnable[] postSendExecution) throws AddressException {
        InternetAddress[] to = new InternetAddress[toAddrs.length];
        for (int i = 0; i < toAddrs.length; i++)
            to[i] = new InternetAddress(toAddrs[i]);
        Common.backgroundProcessing.addWorkItem(new EmailWorkItem(to, subject, content, postSendExecution));
    }

    @Override
    public void execute() {
        boolean success = false;
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress(SystemSettingsDao.instance.getValue("emailFromAddress",
                    "noreply@localhost")));
            message.setRecipients(Message.RecipientType.TO, to);
            message.setSubject(subject, content.getEncoding());
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart body = new MimeBodyPart();
            if (content.getHtmlContent() != null)
                body.setText(content.getHtmlContent(), content.getEncoding(), "html");
            else
                body.setText(content.getPlainContent(), content.getEncoding());
            related.addBodyPart(body);
            for (EmailInline inline : content.getInlines()) {
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new FileDataSource(inline.getFile())));
                part.setContentID("<" + inline.getContentId() + ">");
                part.setDisposition(MimeBodyPart.INLINE);
                related.addBodyPart(part);
            }
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart relatedPart = new MimeBodyPart();
            relatedPart.setContent(related);
            mixed.addBodyPart(relatedPart);
            for (EmailAttachment attachment : content.getAttachments()) {
                MimeBodyPart part = new MimeBodyPart();
                part.attachFile(attachment.getFile());
                part.setFileName(attachment.getName());
                mixed.addBodyPart(part);
            }
            message.setContent(mixed);
            message.saveChanges();
            File dir = new File(Common.MA_HOME, "emails");
            dir.mkdirs();
            File file = new File(dir, System.currentTimeMillis() + "-" + COUNTER.incrementAndGet() + ".eml");
            try (OutputStream out = new FileOutputStream(file)) {
                message.writeTo(out);
            }
            LOG.info("Email '" + subject + "' written to " + file);
            success = true;
        } catch (Exception e) {
            LOG.error("Email '" + subject + "' failed", e);
        } finally {
            if (postSendExecution != null)
                for (PostEmailRunnable r : postSendExecution) {
                    r.setSuccess(success);
                    r.run();
                }
        }
    }

    @Override
    public int getPriority() {
        return PRIORITY_MEDIUM;
    }

    @Override
    public String getDescription() {
        return "Email: " + subject;
    }

    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public int getQueueSize() {
        return 0;
    }
}

package com.serotonin.m2m2.vo.mailingList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Stand-in core: a named list of recipients. */
public class MailingList extends EmailRecipient {
    private int id = -1;
    private String xid;
    private String name;
    private List<EmailRecipient> entries = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<EmailRecipient> getEntries() {
        return entries;
    }

    @Override
    public int getRecipientType() {
        return TYPE_MAILING_LIST;
    }

    @Override
    public int getReferenceId() {
        return id;
    }

    @Override
    public void appendAddresses(Set<String> addresses) {
        for (EmailRecipient entry : entries)
            entry.appendAddresses(addresses);
    }
}

package com.serotonin.m2m2.web.mvc.rest.v1.model.email;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.mailingList.AddressEntry;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.vo.mailingList.UserEntry;

/**
 * Stand-in core: a recipient in JSON: {"type": "ADDRESS", "address"}, {"type": "USER", "username"} or
 * {"type": "MAILING_LIST", "xid"}.
 */
@JsonInclude(Include.NON_NULL)
public class EmailRecipientModel<T extends EmailRecipient> {
    private String type;
    private String address;
    private String username;
    private String xid;

    public static EmailRecipientModel<?> createModel(EmailRecipient recipient) {
        EmailRecipientModel<EmailRecipient> model = new EmailRecipientModel<>();
        if (recipient instanceof MailingList) {
            model.type = "MAILING_LIST";
            model.xid = ((MailingList) recipient).getXid();
        } else if (recipient instanceof UserEntry) {
            model.type = "USER";
            User user = UserDao.getInstance().get(((UserEntry) recipient).getUserId());
            model.username = user == null ? null : user.getUsername();
        } else if (recipient != null) {
            model.type = "ADDRESS";
            model.address = recipient.getReferenceAddress();
        }
        return model;
    }

    /** The recipient; a user that does not exist has id 0. */
    @JsonIgnore
    public EmailRecipient getData() {
        if ("MAILING_LIST".equals(type)) {
            MailingList list = new MailingList();
            list.setXid(xid);
            return list;
        }
        if ("USER".equals(type)) {
            UserEntry entry = new UserEntry();
            User user = username == null ? null : UserDao.getInstance().getUser(username);
            entry.setUserId(user == null ? 0 : user.getId());
            return entry;
        }
        AddressEntry entry = new AddressEntry();
        entry.setAddress(address);
        return entry;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}

package com.serotonin.m2m2.web.dwr.beans;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import com.serotonin.m2m2.db.dao.MailingListDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.mailingList.AddressEntry;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.vo.mailingList.UserEntry;

/** Stand-in core: a stored recipient: its type with the id of its list or user, or its address. */
public class RecipientListEntryBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private int recipientType;
    private int referenceId;
    private String referenceAddress;

    public int getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(int recipientType) {
        this.recipientType = recipientType;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(int referenceId) {
        this.referenceId = referenceId;
    }

    public String getReferenceAddress() {
        return referenceAddress;
    }

    public void setReferenceAddress(String referenceAddress) {
        this.referenceAddress = referenceAddress;
    }

    public EmailRecipient createEmailRecipient() {
        switch (recipientType) {
        case EmailRecipient.TYPE_MAILING_LIST:
            MailingList list = new MailingList();
            list.setId(referenceId);
            return list;
        case EmailRecipient.TYPE_USER:
            UserEntry user = new UserEntry();
            user.setUserId(referenceId);
            return user;
        default:
            AddressEntry address = new AddressEntry();
            address.setAddress(referenceAddress);
            return address;
        }
    }

    /** Removes the entries whose mailing list or user no longer exists. */
    public static void cleanRecipientList(List<RecipientListEntryBean> list) {
        if (list != null)
            list.removeIf(b -> b.recipientType == EmailRecipient.TYPE_MAILING_LIST
                    && MailingListDao.getInstance().getMailingList(b.referenceId) == null
                    || b.recipientType == EmailRecipient.TYPE_USER && UserDao.getInstance().get(b.referenceId) == null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecipientListEntryBean))
            return false;
        RecipientListEntryBean b = (RecipientListEntryBean) o;
        return recipientType == b.recipientType && referenceId == b.referenceId
                && Objects.equals(referenceAddress, b.referenceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recipientType, referenceId, referenceAddress);
    }
}

package com.serotonin.m2m2.web.dwr.beans;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.db.dao.MailingListDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.mailingList.AddressEntry;
import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.mailingList.UserEntry;

/**
 * Stand-in core: a stored recipient: its type with the id of its list or user, or its address. In JSON:
 * {"recipientType": "MAILING_LIST", "mailingList": xid}, {"recipientType": "USER", "username"} or
 * {"recipientType": "ADDRESS", "address"}.
 */
public class RecipientListEntryBean implements Serializable, JsonSerializable {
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
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        switch (recipientType) {
        case EmailRecipient.TYPE_MAILING_LIST:
            MailingList list = MailingListDao.getInstance().getMailingList(referenceId);
            writer.writeEntry("recipientType", "MAILING_LIST");
            writer.writeEntry("mailingList", list == null ? null : list.getXid());
            break;
        case EmailRecipient.TYPE_USER:
            User user = UserDao.getInstance().get(referenceId);
            writer.writeEntry("recipientType", "USER");
            writer.writeEntry("username", user == null ? null : user.getUsername());
            break;
        default:
            writer.writeEntry("recipientType", "ADDRESS");
            writer.writeEntry("address", referenceAddress);
        }
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject json) throws JsonException {
        String type = json.getString("recipientType");
        if ("MAILING_LIST".equals(type)) {
            MailingList list = MailingListDao.getInstance().getMailingList(json.getString("mailingList"));
            if (list == null)
                throw new TranslatableJsonException("emport.error.invalid", "mailingList", json.getString("mailingList"),
                        "mailing list xids");
            recipientType = EmailRecipient.TYPE_MAILING_LIST;
            referenceId = list.getId();
        } else if ("USER".equals(type)) {
            User user = UserDao.getInstance().getUser(json.getString("username"));
            if (user == null)
                throw new TranslatableJsonException("emport.error.missingUser", json.getString("username"));
            recipientType = EmailRecipient.TYPE_USER;
            referenceId = user.getId();
        } else if ("ADDRESS".equals(type)) {
            recipientType = EmailRecipient.TYPE_ADDRESS;
            referenceAddress = json.getString("address");
        } else
            throw new TranslatableJsonException("emport.error.invalid", "recipientType", type,
                    "MAILING_LIST, USER, ADDRESS");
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

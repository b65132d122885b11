/*
 * Lists sit in a map keyed by id; saving reuses the id of the stored list with the same XID,
 * otherwise it takes the map size plus one.
 */
package com.serotonin.m2m2.db.dao;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

import com.serotonin.m2m2.vo.mailingList.EmailRecipient;
import com.serotonin.m2m2.vo.mailingList.MailingList;
import com.serotonin.m2m2.web.dwr.beans.RecipientListEntryBean;

/** Stand-in core: the mailing lists (kept in memory, from the start-up configuration). */
public class MailingListDao {
    private static final MailingListDao INSTANCE = new MailingListDao();
    private final Map<Integer, MailingList> lists = new ConcurrentHashMap<>();

    public static MailingListDao getInstance() {
        return INSTANCE;
    }

    public synchronized void saveMailingList(MailingList list) {
        MailingList existing = getMailingList(list.getXid());
        list.setId(existing != null ? existing.getId() : lists.size() + 1);
        lists.put(list.getId(), list);
    }

    public MailingList getMailingList(int id) {
        return lists.get(id);
    }

    public MailingList getMailingList(String xid) {
        for (MailingList list : lists.values())
            if (list.getXid().equals(xid))
                return list;
        return null;
    }

    /** The addresses of the recipients at the time (mailing lists have no inactive times here). */
    public Set<String> getRecipientAddresses(List<RecipientListEntryBean> beans, DateTime sendTime) {
        Set<String> addresses = new LinkedHashSet<>();
        for (RecipientListEntryBean bean : beans) {
            EmailRecipient recipient = bean.createEmailRecipient();
            if (recipient instanceof MailingList)
                recipient = getMailingList(recipient.getReferenceId());
            if (recipient != null)
                recipient.appendAddresses(addresses);
        }
        return addresses;
    }

    public void clear() {
        lists.clear();
    }
}

package com.serotonin.m2m2.vo.mailingList;

import java.util.Set;

import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: a user, reached at their email address. */
public class UserEntry extends EmailRecipient {
    private int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public int getRecipientType() {
        return TYPE_USER;
    }

    @Override
    public int getReferenceId() {
        return userId;
    }

    @Override
    public void appendAddresses(Set<String> addresses) {
        User user = UserDao.getInstance().get(userId);
        if (user != null && !user.isDisabled() && user.getEmail() != null)
            addresses.add(user.getEmail());
    }
}

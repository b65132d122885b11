package com.serotonin.m2m2.vo;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.AbstractDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.exception.ValidationException;

/** Stand-in core: the base of the VOs that a DAO stores by id and xid. */
public abstract class AbstractVO<T extends AbstractVO<T>> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected int id = Common.NEW_ID;
    protected String xid;
    protected String name;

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

    /** The translation key of the VO's type. */
    public abstract String getTypeKey();

    protected abstract AbstractDao<T> getDao();

    /** Checks the xid (given, at most 100 characters, unique) and the name (given, at most 255 characters). */
    public void validate(ProcessResult response) {
        if (StringUtils.isBlank(xid))
            response.addContextualMessage("xid", "validate.required");
        else if (xid.length() > 100)
            response.addContextualMessage("xid", "validate.notLongerThan", 100);
        else if (!getDao().isXidUnique(xid, id))
            response.addContextualMessage("xid", "validate.xidUsed");
        if (StringUtils.isBlank(name))
            response.addContextualMessage("name", "validate.required");
        else if (name.length() > 255)
            response.addContextualMessage("name", "validate.notLongerThan", 255);
    }

    /** Validates and throws where there are messages. */
    public void ensureValid() throws ValidationException {
        ProcessResult response = new ProcessResult();
        validate(response);
        if (response.getHasMessages())
            throw new ValidationException(response);
    }
}

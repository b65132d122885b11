package com.serotonin.m2m2.rt.script;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.vo.permission.Permissions;

/** Stand-in core: sets the points of a script's context, where the script's permissions allow it. */
public abstract class ScriptPointValueSetter {
    private static final Log LOG = LogFactory.getLog(ScriptPointValueSetter.class);
    protected final ScriptPermissions permissions;

    public ScriptPointValueSetter(ScriptPermissions permissions) {
        this.permissions = permissions;
    }

    public void set(IDataPointValueSource point, Object value, long timestamp, String annotation) {
        if (!point.getVO().getPointLocator().isSettable())
            LOG.warn("Script may not set point " + point.getVO().getXid() + ": it is not settable");
        else if (!Permissions.hasDataPointSetPermission(permissions, point.getVO()))
            LOG.warn("Script may not set point " + point.getVO().getXid() + ": no set permission");
        else
            setImpl(point, value, timestamp, annotation);
    }

    protected abstract void setImpl(IDataPointValueSource point, Object value, long timestamp, String annotation);
}

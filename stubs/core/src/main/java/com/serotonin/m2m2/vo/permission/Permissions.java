package com.serotonin.m2m2.vo.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;

/** Stand-in core: permission checks. A permission string is a comma separated list of groups. */
public class Permissions {
    public static Set<String> explodePermissionGroups(String groups) {
        Set<String> set = new LinkedHashSet<>();
        if (groups != null)
            for (String g : groups.split(","))
                if (!g.trim().isEmpty())
                    set.add(g.trim());
        return set;
    }

    public static boolean hasAdminPermission(User user) {
        return user != null && !user.isDisabled() && user.isAdmin();
    }

    public static void ensureHasAdminPermission(User user) {
        if (!hasAdminPermission(user))
            throw new PermissionException(new TranslatableMessage("permission.exception.mustBeAdmin"), user);
    }

    /** True where the user is an admin or holds one of the groups of the permission string. */
    public static boolean hasPermission(User user, String query) {
        if (hasAdminPermission(user))
            return true;
        if (user == null || user.isDisabled())
            return false;
        Set<String> groups = explodePermissionGroups(query);
        groups.retainAll(user.getPermissionsSet());
        return !groups.isEmpty();
    }

    /** A logged-in user that is not disabled. */
    public static void ensureValidPermissionHolder(User user) {
        if (user == null)
            throw new PermissionException(new TranslatableMessage("permission.exception.notAuthenticated"), null);
        if (user.isDisabled())
            throw new PermissionException(new TranslatableMessage("permission.exception.userDisabled"), user);
    }

    /** Admins, and the holders of the point's read or set permission. */
    public static boolean hasDataPointReadPermission(User user, DataPointVO point) {
        return hasPermission(user, point.getReadPermission()) || hasDataPointSetPermission(user, point);
    }

    public static void ensureDataPointReadPermission(User user, DataPointVO point) {
        if (!hasDataPointReadPermission(user, point))
            throw new PermissionException(new TranslatableMessage("permission.exception.readDataPoint",
                    user == null ? null : user.getUsername()), user);
    }

    public static boolean hasDataPointSetPermission(User user, DataPointVO point) {
        return hasPermission(user, point.getSetPermission());
    }

    /** Data sources are edited by admins. */
    public static boolean hasDataSourcePermission(User user) {
        return hasAdminPermission(user);
    }

    public static void ensureDataSourcePermission(User user) {
        if (!hasDataSourcePermission(user))
            throw new PermissionException(new TranslatableMessage("permission.exception.editDataSource",
                    user == null ? null : user.getUsername()), user);
    }

    /** An admin, or a user holding one of the groups. */
    public static void ensureHasAnyPermission(User user, Set<String> groups) {
        ensureValidPermissionHolder(user);
        if (!hasPermission(user, String.join(",", groups)))
            throw new PermissionException(new TranslatableMessage("permission.exception.doesNotHaveRequiredPermission",
                    user.getUsername()), user);
    }
}

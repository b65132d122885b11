package com.serotonin.m2m2.vo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTimeZone;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.dwr.beans.TestingUtility;

/** Stand-in core: a user of the program (its @JsonProperty fields are what an export writes). */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id = -1;
    @JsonProperty
    private String username;
    @JsonProperty
    private String password;
    @JsonProperty
    private String email;
    @JsonProperty
    private String name;
    @JsonProperty
    private String permissions = "";
    @JsonProperty
    private boolean disabled;
    private long lastLogin;
    private int tokenVersion = 1;
    private String timezone;
    private transient DataSourceVO<?> editDataSource;
    private transient DataPointVO editPoint;
    private transient PublisherVO<?> editPublisher;
    private transient TestingUtility testingUtility;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions == null ? "" : permissions;
    }

    public Set<String> getPermissionsSet() {
        Set<String> set = new LinkedHashSet<>();
        for (String p : Arrays.asList(permissions.split(",")))
            if (!p.trim().isEmpty())
                set.add(p.trim());
        return set;
    }

    public boolean isAdmin() {
        return getPermissionsSet().contains("superadmin");
    }

    public boolean hasAdminPermission() {
        return isAdmin();
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /** The user's time zone, or the program's where the user has none. */
    public DateTimeZone getDateTimeZoneInstance() {
        return timezone == null || timezone.isEmpty() ? DateTimeZone.getDefault() : DateTimeZone.forID(timezone);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public int getTokenVersion() {
        return tokenVersion;
    }

    public void setTokenVersion(int tokenVersion) {
        this.tokenVersion = tokenVersion;
    }

    /**
     * This stub always gives the JVM's default locale, unlike the core's User, which keeps a
     * locale setting of its own.
     */
    public Locale getLocaleObject() {
        return Locale.getDefault();
    }

    public User copy() {
        User copy = new User();
        copy.id = id;
        copy.username = username;
        copy.password = password;
        copy.email = email;
        copy.name = name;
        copy.permissions = permissions;
        copy.disabled = disabled;
        copy.lastLogin = lastLogin;
        copy.tokenVersion = tokenVersion;
        copy.timezone = timezone;
        return copy;
    }

    /** True where the fields that an export writes are the same. */
    public boolean equalsImportExport(User other) {
        return other != null && Objects.equals(username, other.username) && Objects.equals(password, other.password)
                && Objects.equals(email, other.email) && Objects.equals(name, other.name)
                && Objects.equals(permissions, other.permissions) && disabled == other.disabled;
    }

    @Override
    public String toString() {
        return "User " + username + " (" + id + ")";
    }

    /** The data source selected for editing (data_source_edit.shtm). */
    public DataSourceVO<?> getEditDataSource() {
        return editDataSource;
    }

    public void setEditDataSource(DataSourceVO<?> editDataSource) {
        this.editDataSource = editDataSource;
    }

    public DataPointVO getEditPoint() {
        return editPoint;
    }

    public void setEditPoint(DataPointVO editPoint) {
        this.editPoint = editPoint;
    }

    /** The publisher selected for editing (publisher_edit.shtm). */
    public PublisherVO<?> getEditPublisher() {
        return editPublisher;
    }

    public void setEditPublisher(PublisherVO<?> editPublisher) {
        this.editPublisher = editPublisher;
    }

    /** The user's running testing utility when it is of the given type, else null. */
    public <T> T getTestingUtility(Class<T> requiredClass) {
        TestingUtility utility = testingUtility;
        return requiredClass.isInstance(utility) ? requiredClass.cast(utility) : null;
    }

    /** Replaces the user's testing utility; the one it replaces is cancelled. */
    public void setTestingUtility(TestingUtility utility) {
        TestingUtility old = testingUtility;
        testingUtility = utility;
        if (old != null && old != utility)
            old.cancel();
    }
}

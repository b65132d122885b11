package com.serotonin.m2m2.module;

/**
 * Stand-in core: a module's tables. On a new install (the check table is missing) the install script (a class path
 * resource beside the definition, SQL statements ending in ';') creates them at the current schema version;
 * otherwise the upgrade classes <upgrade package>.Upgrade<n> run from the stored version up to the current one.
 */
abstract public class DatabaseSchemaDefinition extends ModuleElementDefinition {
    abstract public String getNewInstallationCheckTableName();

    abstract public String getInstallScript();

    abstract public String getUpgradePackage();

    abstract public int getDatabaseSchemaVersion();
}

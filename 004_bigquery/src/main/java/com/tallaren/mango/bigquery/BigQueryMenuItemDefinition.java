/*
 * Registers BigQuerySQLProxy with the core's NoSQL proxy factory during the module's
 * pre-initialization. It also adds a menu item, shown to administrators only, with its text key,
 * icon and link.
 */
package com.tallaren.mango.bigquery;

import com.serotonin.m2m2.db.NoSQLProxyFactory;
import com.serotonin.m2m2.module.MenuItemDefinition;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hooks into the M2M2 core and registers the BigQuerySQLProxy as the NoSQL proxy
 */
public class BigQueryMenuItemDefinition extends MenuItemDefinition {

    @Override
    public Visibility getVisibility() {
        return Visibility.ADMINISTRATOR;
    }

    @Override
    public void preInitialize(boolean install, boolean upgrade) {
        // A new proxy is set on each call, and it replaces whatever proxy the factory held before.
        NoSQLProxyFactory.instance.setProxy(new BigQuerySQLProxy());
    }

    @Override
    public String getTextKey(HttpServletRequest request, HttpServletResponse response) {
        return "mango.bigquery.menuItem";
    }

    @Override
    public String getImage(HttpServletRequest request, HttpServletResponse response) {
        return "web/img/bigQuery.png";
    }

    @Override
    public String getHref(HttpServletRequest request, HttpServletResponse response) {
        return "/big_query.shtm";
    }

}

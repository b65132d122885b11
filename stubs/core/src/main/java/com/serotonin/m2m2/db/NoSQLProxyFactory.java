package com.serotonin.m2m2.db;

/** Stand-in core: holds the NoSQL proxy a module installed. */
public class NoSQLProxyFactory {
    public static final NoSQLProxyFactory instance = new NoSQLProxyFactory();
    private NoSQLProxy proxy;

    public NoSQLProxy getProxy() {
        return proxy;
    }

    public void setProxy(NoSQLProxy proxy) {
        this.proxy = proxy;
    }
}

package com.serotonin.m2m2.vo.dataSource;

/** Stand-in core: the common settings of a data source, as the edit pages send them. */
public class BasicDataSourceVO {
    private String xid;
    private String name;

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
}

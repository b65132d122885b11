package com.serotonin.m2m2.db.dao.nosql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.serotonin.m2m2.view.stats.ITime;

/** Stand-in core: turns the data of a NoSQL store into bytes and back. */
public abstract class NoSQLDataSerializer {
    public abstract ITime getObject(ByteArrayInputStream is, long timestamp);

    public abstract void putBytes(ByteArrayOutputStream os, ITime obj, long timestamp);
}

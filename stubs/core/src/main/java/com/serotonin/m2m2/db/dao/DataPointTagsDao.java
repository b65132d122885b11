/*
 * Loads a point's tags into a key-ordered map; saving deletes the point's rows, then inserts one
 * per entry.
 */
package com.serotonin.m2m2.db.dao;

import java.util.LinkedHashMap;
import java.util.Map;

import com.serotonin.m2m2.Common;

/** Stand-in core: the tags (key and value) of the data points, in the dataPointTags table. */
public class DataPointTagsDao {
    private static final DataPointTagsDao INSTANCE = new DataPointTagsDao();

    public static DataPointTagsDao getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getTagsForDataPointId(int dataPointId) {
        Map<String, String> tags = new LinkedHashMap<>();
        Common.databaseProxy.getJdbcTemplate().query(
                "select tagKey, tagValue from dataPointTags where dataPointId=? order by tagKey",
                rs -> {
                    tags.put(rs.getString(1), rs.getString(2));
                }, dataPointId);
        return tags;
    }

    /** Replaces the tags of a point. */
    public void saveTags(int dataPointId, Map<String, String> tags) {
        Common.databaseProxy.getJdbcTemplate().update("delete from dataPointTags where dataPointId=?", dataPointId);
        for (Map.Entry<String, String> tag : tags.entrySet())
            Common.databaseProxy.getJdbcTemplate().update(
                    "insert into dataPointTags (dataPointId, tagKey, tagValue) values (?,?,?)", dataPointId,
                    tag.getKey(), tag.getValue());
    }
}

package com.tallaren.mango.db.query;

/** Stand-in core: a table joined to a DAO's queries. */
public class JoinClause {
    private final String joinType;
    private final String tableName;
    private final String tablePrefix;
    private final String joinOn;

    public JoinClause(String joinType, String tableName, String tablePrefix, String joinOn) {
        this.joinType = joinType;
        this.tableName = tableName;
        this.tablePrefix = tablePrefix;
        this.joinOn = joinOn;
    }

    @Override
    public String toString() {
        return joinType.trim() + " " + tableName + " " + tablePrefix + " ON " + joinOn;
    }
}

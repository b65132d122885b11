/*
 * Sets up the BigQuery client and dataset for the core and creates the DAOs that store point
 * values and NoSQL entries there. initialize must run first: it creates the client and any missing
 * dataset and tables, and later createPointValueDao and createNoSQLDao hand that client and
 * dataset name to each DAO. The static query, update and insert helpers are what both DAOs use.
 * They turn pairs of names and values into named standard SQL parameters and turn job or insert
 * errors into BigQueryException.
 */
package com.tallaren.mango.bigquery;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryError;
import com.google.cloud.bigquery.BigQueryException;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.bigquery.DatasetInfo;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldValueList;
import com.google.cloud.bigquery.InsertAllRequest;
import com.google.cloud.bigquery.InsertAllResponse;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.JobStatistics;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.QueryParameterValue;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.StandardTableDefinition;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.NoSQLProxy;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDao;
import com.serotonin.m2m2.db.dao.nosql.NoSQLDataSerializer;

public class BigQuerySQLProxy extends NoSQLProxy {
    private static final Log LOG = LogFactory.getLog(BigQuerySQLProxy.class);
    /**
     * Table names shared with the DAOs, which build their own TableId and backquoted SQL names
     * from them.
     */
    static final String POINT_VALUES = "pointValues";
    static final String NOSQL_DATA = "nosqlData";

    /**
     * Set by initialize and cleared by shutdown. DAOs created in between keep their own reference
     * to it.
     */
    private BigQuery bigQuery;
    private String dataset;

    /**
     * Opens the client from the core's settings: bigquery.projectId, bigquery.dataset and bigquery.host (a
     * server other than Google's, reached without credentials). Creates the dataset and its tables where
     * they are missing.
     */
    @Override
    public void initialize() {
        BigQueryOptions.Builder options = BigQueryOptions.newBuilder();
        String projectId = Common.envProps.getString("bigquery.projectId");
        if (projectId != null)
            options.setProjectId(projectId);
        String host = Common.envProps.getString("bigquery.host");
        // With a host set, requests go to that server and no credentials are sent.
        if (host != null)
            options.setHost(host).setCredentials(NoCredentials.getInstance());
        bigQuery = options.build().getService();
        // Without a setting, the dataset is named points.
        dataset = Common.envProps.getString("bigquery.dataset", "points");
        if (bigQuery.getDataset(dataset) == null)
            bigQuery.create(DatasetInfo.newBuilder(dataset).build());
        // Numbers of every non-text type share the FLOAT64 pointValue column, and text goes to
        // textPointValue.
        createTable(POINT_VALUES, Field.of("dataPointId", StandardSQLTypeName.INT64),
                Field.of("ts", StandardSQLTypeName.INT64), Field.of("dataType", StandardSQLTypeName.INT64),
                Field.of("pointValue", StandardSQLTypeName.FLOAT64),
                Field.of("textPointValue", StandardSQLTypeName.STRING));
        createTable(NOSQL_DATA, Field.of("storeName", StandardSQLTypeName.STRING),
                Field.of("ts", StandardSQLTypeName.INT64), Field.of("data", StandardSQLTypeName.STRING));
        LOG.info("BigQuery point value store: dataset " + dataset + " of project "
                + bigQuery.getOptions().getProjectId() + " at " + bigQuery.getOptions().getHost());
    }

    /**
     * Creates the table only when it is missing. An existing table is used as it is, whatever its
     * schema.
     */
    private void createTable(String table, Field... fields) {
        TableId id = TableId.of(dataset, table);
        if (bigQuery.getTable(id) == null)
            bigQuery.create(TableInfo.of(id, StandardTableDefinition.of(Schema.of(fields))));
    }

    @Override
    public void shutdown() {
        // The null check lets shutdown run even when initialize never built a client.
        if (bigQuery != null)
            bigQuery.close();
        bigQuery = null;
    }

    @Override
    public PointValueDao createPointValueDao() {
        return new BigQueryPointValueDao(bigQuery, dataset);
    }

    @Override
    public NoSQLDao createNoSQLDao(NoSQLDataSerializer dataSerializer, String storeName) {
        return new BigQueryDao(bigQuery, dataset, dataSerializer, storeName);
    }

    /** Runs a query; params are pairs of name and value (a number, a string, or a list of either). */
    static Iterable<FieldValueList> query(BigQuery bigQuery, String sql, Object... params) {
        try {
            // iterateAll pages through the whole result, so callers may iterate every row.
            return bigQuery.query(configuration(sql, params)).iterateAll();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then reports the interruption as an unchecked
            // BigQueryException.
            Thread.currentThread().interrupt();
            throw new BigQueryException(BigQueryException.UNKNOWN_CODE, "Interrupted", e);
        }
    }

    /** Runs a DML statement and returns the number of rows it changed. */
    static long update(BigQuery bigQuery, String sql, Object... params) {
        try {
            // Creates the job and blocks until it completes.
            Job job = bigQuery.create(JobInfo.of(configuration(sql, params))).waitFor();
            BigQueryError error = job.getStatus().getError();
            // A job that finished with an error is turned into an exception, so a failed DML
            // statement never returns a count.
            if (error != null)
                throw new BigQueryException(400, error.getMessage(), error);
            // DML jobs carry query statistics, from which the affected-row count comes.
            return ((JobStatistics.QueryStatistics) job.getStatistics()).getNumDmlAffectedRows();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BigQueryException(BigQueryException.UNKNOWN_CODE, "Interrupted", e);
        }
    }

    static void insert(BigQuery bigQuery, TableId table, List<Map<String, Object>> rows) {
        InsertAllRequest.Builder request = InsertAllRequest.newBuilder(table);
        // Each map becomes one row, keyed by column name.
        rows.forEach(request::addRow);
        InsertAllResponse response = bigQuery.insertAll(request.build());
        // If any row is rejected, an exception is thrown listing the insert errors of the request.
        if (response.hasErrors())
            throw new BigQueryException(400, "Rows not inserted into " + table.getTable() + ": "
                    + response.getInsertErrors());
    }

    private static QueryJobConfiguration configuration(String sql, Object... params) {
        // Standard SQL is what allows @name parameters and UNNEST of array parameters.
        QueryJobConfiguration.Builder b = QueryJobConfiguration.newBuilder(sql).setUseLegacySql(false);
        // params alternate name and value, so params[i] must be a String and an odd-length array
        // fails at i + 1.
        for (int i = 0; i < params.length; i += 2)
            b.addNamedParameter((String) params[i], parameter(params[i + 1]));
        return b.build();
    }

    private static QueryParameterValue parameter(Object value) {
        if (value instanceof String)
            return QueryParameterValue.string((String) value);
        // A list's element type is judged by its first element only, so an empty list is bound as
        // an INT64 array.
        if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof String)
            return QueryParameterValue.array(((List<?>) value).toArray(new String[0]), String.class);
        if (value instanceof List)
            return QueryParameterValue.array(((List<?>) value).stream().map(v -> ((Number) v).longValue())
                    .toArray(Long[]::new), Long.class);
        return QueryParameterValue.int64(((Number) value).longValue());
    }
}

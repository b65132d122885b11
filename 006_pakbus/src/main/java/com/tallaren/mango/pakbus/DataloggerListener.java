package com.tallaren.mango.pakbus;

import com.campbellsci.pakbus.FileInfo;
import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.dwr.PakBusLoggerColumnData;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Callbacks for PakBus requests. Each call carries the address of the logger, and each call but the
 * table definition ones the transactionId of the request it belongs to, which lets replies be
 * matched to requests.
 */
public interface DataloggerListener {

    void recievedTableDefinitions(short address, List<PakBusLoggerTable> tables);
    void recievedTableDefinitionsFailed(short address, int code, TranslatableMessage message);

    void programStatsComplete(short transactionId, boolean success, short address, String programName, String compileResult);

    void onRecieveValueComplete(short transactionId, short address, String tableName, String columnName, List<ValueBase> values, long timestamp, long recordNumber);
    void onRecieveValueFailed(short transactionId, short address, int code, TranslatableMessage message);

    /**
     * A file arrives as fragments in order. recievedFileComplete reports through success whether
     * the download finished.
     */
    void recievedFileFragment(short transactionId, short address, byte[] data);
    void recievedFileComplete(short transactionId, boolean success, short address);
    void recievedFileList(short transactionId, boolean success, short address, List<FileInfo> files);
    void fileControlComplete(short transactionId, boolean success, short address, int waitMs);

    /**
     * Records arrive grouped in a map of column data lists. Completion and failure for the same
     * table come through separate calls.
     */
    void onRecords(short transactionId, short address, String tableName, Map<String, List<PakBusLoggerColumnData>> data);
    void onRecieveDataComplete(short transactionId, short address, String tableName);
    void onRecieveDataFailed(short transactionId, short address, String tableName, int code, TranslatableMessage message);

    void setDataloggerTime(short transactionId, short address);
    void recievedDataloggerTime(short transactionId, short address, DateTime loggerTime, DateTime timeReceived);
    void dataloggerTimeRequestFailed(short transactionId, short address, int outcome);

    void sendFileProgress(short transactionId, short address, int bytesToSend, int bytesSent);
    void sendFileComplete(short transactionId, boolean success, short address);
}

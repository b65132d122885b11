package com.tallaren.mango.pakbus;

import com.campbellsci.pakbus.FileInfo;
import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.dwr.PakBusLoggerColumnData;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Callbacks for PakBus requests. Each call carries the transactionId of the request it belongs to,
 * which lets replies be matched to requests.
 */
public interface DataloggerListener {

    void recievedTableDefinitions(short transactionId, List<PakBusLoggerTable> tables);
    void recievedTableDefinitionsFailed(short transactionId, int code, TranslatableMessage message);

    void programStatsComplete(short transactionId, boolean success, short fileSignature, String fileName, String compileResults);

    void onRecieveValueComplete(short transactionId, short efct, String tableName, String field, List<ValueBase> values, long startIndex, long endIndex);
    void onRecieveValueFailed(short transactionId, short efct, int code, TranslatableMessage message);

    /**
     * A file arrives as fragments numbered by seqNumber. recievedFileComplete reports whether
     * another request is needed through continueDownloading and continuationCode.
     */
    void recievedFileFragment(short transactionId, short seqNumber, byte[] data);
    void recievedFileComplete(short transactionId, boolean continueDownloading, short continuationCode);
    void recievedFileList(short transactionId, boolean continueDownloading, short continuationCode, List<FileInfo> files);
    void fileControlComplete(short transactionId, boolean continueDownloading, short continuationCode, int retVal);

    /**
     * Records arrive grouped in a map of column data lists. Completion and failure for the same
     * table come through separate calls.
     */
    void onRecords(short transactionId, short efct, String field, Map<String, List<PakBusLoggerColumnData>> data);
    void onRecieveDataComplete(short transactionId, short efct, String tableName);
    void onRecieveDataFailed(short transactionId, short efct, String field, int code, TranslatableMessage message);

    void setDataloggerTime(short transactionId, short flags);
    void recievedDataloggerTime(short transactionId, short seconds, DateTime time, DateTime respTime);
    void dataloggerTimeRequestFailed(short transactionId, short efct, int code);

    void sendFileProgress(short transactionId, short percentComplete, int seqNumber, int code);
    void sendFileComplete(short transactionId, boolean continueDownloading, short continuationCode);
}

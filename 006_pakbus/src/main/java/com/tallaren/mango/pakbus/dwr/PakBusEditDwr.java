/*
 * Serves the remote calls behind the PakBus data source edit page. It saves IP or serial settings
 * onto the data source held in the user's session and sets up or validates points. It also reads
 * and resets each point's starting historical record number and drives a per-user testing utility.
 * A start method cancels any earlier utility, builds a new one and stores it on the user only
 * after initialize succeeds. The request methods only queue work on that utility, and the page
 * then polls pakBusUtilityUpdate to collect results. That poll clears each ready flag it reports,
 * so a finished result shows as ready only once.
 */
package com.tallaren.mango.pakbus.dwr;

import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.rt.PakBusDataSourceRT;
import com.tallaren.mango.pakbus.vo.PakBusIpDataSourceVO;
import com.tallaren.mango.pakbus.vo.PakBusPointLocatorVO;
import com.tallaren.mango.pakbus.vo.PakBusSerialDataSourceVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.dataSource.BasicDataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.dwr.DataSourceEditDwr;
import com.serotonin.m2m2.web.dwr.util.DwrPermission;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;

public class PakBusEditDwr extends DataSourceEditDwr {
    private final Log LOG = LogFactory.getLog(PakBusEditDwr.class);
    
    @DwrPermission(user = true)
    public ProcessResult savePakBusIpDataSource(BasicDataSourceVO basic, int updatePeriods,
            int updatePeriodType, boolean quantize, int networkPollPeriods, int networkPollPeriodType, 
            List<DataloggerConfiguration> dataloggers, String inetAddress, int port, int socketTimeout) {
        // Mutates the edit data source kept on the HTTP user, not a fresh copy. The cast throws
        // ClassCastException if that data source is not a PakBusIpDataSourceVO.
        PakBusIpDataSourceVO ds = (PakBusIpDataSourceVO) Common.getHttpUser().getEditDataSource();
        setBasicProps(ds, basic);
        ds.setUpdatePeriods(updatePeriods);
        ds.setUpdatePeriodType(updatePeriodType);
        ds.setQuantize(quantize);
        ds.setNetworkPollPeriods(networkPollPeriods);
        ds.setNetworkPollPeriodType(networkPollPeriodType);
        ds.setDataloggers(dataloggers);
        ds.setInetAddress(inetAddress);
        ds.setPort(port);
        ds.setSocketTimeout(socketTimeout);

        // Validation and persistence are left to the inherited tryDataSourceSave, and its
        // ProcessResult goes back to the page unchanged.
        return tryDataSourceSave(ds);
    }
    
 
    @DwrPermission(user = true)
    public ProcessResult savePakBusSerialDataSource(BasicDataSourceVO basic, int updatePeriods,
            int updatePeriodType, boolean quantize, int networkPollPeriods, int networkPollPeriodType,
            List<DataloggerConfiguration> dataloggers, String commPortId, int baudRate, int flowControlIn,
            int flowControlOut, int dataBits, int stopBits, int parity) {
        // Same pattern as the IP save, but the session's edit data source must be a
        // PakBusSerialDataSourceVO.
        PakBusSerialDataSourceVO ds = (PakBusSerialDataSourceVO) Common.getHttpUser().getEditDataSource();
        setBasicProps(ds, basic);
        ds.setUpdatePeriods(updatePeriods);
        ds.setUpdatePeriodType(updatePeriodType);
        ds.setQuantize(quantize);
        ds.setNetworkPollPeriods(networkPollPeriods);
        ds.setNetworkPollPeriodType(networkPollPeriodType);
        ds.setDataloggers(dataloggers);
        
        // Serial line settings are stored exactly as passed; nothing in this method range-checks
        // them.
        ds.setCommPortId(commPortId);
        ds.setBaudRate(baudRate);
        ds.setFlowControlIn(flowControlIn);
        ds.setFlowControlOut(flowControlOut);
        ds.setDataBits(dataBits);
        ds.setStopBits(stopBits);
        ds.setParity(parity);
        
        return tryDataSourceSave(ds);
    }
    
    @DwrPermission(user = true)
    public DataPointVO getNewPoint() {
        // The session's edit point is cleared before getPoint is asked for id -1. The point it
        // returns is then stored as the edit point, so later calls work on that object.
        Common.getHttpUser().setEditPoint(null);
        DataPointVO vo = getPoint(-1, null);
        Common.getHttpUser().setEditPoint(vo);
        return vo;
    }
    
    @DwrPermission(user = true)
    public ProcessResult savePakBusPointLocator(int id, String xid, String name, PakBusPointLocatorVO locator) {
        // The locator is passed straight to the inherited validatePoint with a null final
        // argument, and its result is returned unchanged.
        return validatePoint(id, xid, name, locator, null);
    }
    
    @DwrPermission(user = true)
    public ProcessResult resetStartingHistoricalRecord(int dataPointId, long recordNumber) {
        User user = Common.getHttpUser();
        // Data source permission is required before the point or its data source is looked up.
        Permissions.ensureDataSourcePermission(user);

        ProcessResult result = new ProcessResult();
        
        DataPointVO dp = DataPointDao.getInstance().get(dataPointId);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        PakBusDataSourceRT<?> rt = (PakBusDataSourceRT)Common.runtimeManager.getRunningDataSource(dp.getDataSourceId());

        // A negative record number is rejected with a contextual message, and nothing is sent or
        // stored. The check runs after the lookups above.
        if(recordNumber < 0) {
            result.addContextualMessage("historicalRecordStart", "validate.cannotBeNegative");
            return result;
        }else if(rt != null) {
            // While the data source runs, the reset goes to its runtime, and this method writes no
            // persistent data.
            rt.resetStartingHistoricalRecord(dataPointId, recordNumber);
        }else {
            //Store the data in the data source's persistent data
            Object rtdata = DataSourceDao.getInstance().getPersistentData(dp.getDataSourceId());
            // When stopped, the value goes into the data source's persistent data, which is
            // treated as a map from data point id to record number. For example, an existing
            // {5=100} with point 7 reset to 0 is saved as {5=100, 7=0}.
            Map<Integer, Long> historicalMap;
            if (rtdata != null){
                historicalMap = (Map<Integer, Long>)rtdata;
                historicalMap.put(dataPointId, recordNumber);
            }else {
                // With no persistent data yet, a new ConcurrentHashMap is started holding only
                // this point's entry.
                historicalMap = new ConcurrentHashMap<>();
                historicalMap.put(dataPointId, recordNumber);
            }
            DataSourceDao.getInstance().savePersistentData(dp.getDataSourceId(), historicalMap);
        }
        // Both non-error branches end here, so the page gets the same confirmation whether the
        // runtime or the stored map took the value.
        result.addContextualMessage("historicalRecordStart", "pointEdit.pakbus.pointHistoryTrackingReset", recordNumber);
        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult getStartingHistoricalRecord(int dataPointId) {
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);
        ProcessResult result = new ProcessResult();
        //TODO Validate user has access to this point
        
        DataPointVO dp = DataPointDao.getInstance().get(dataPointId);

        // Only the persisted map is read here; a running runtime is not consulted.
        Object rtdata = DataSourceDao.getInstance().getPersistentData(dp.getDataSourceId());
        // Defaults to 0 when there is no persistent data or the map has no entry for this point.
        long recordNumber = 0;
        if (rtdata != null){
            Map<Integer, Long> historicalMap = (Map<Integer, Long>)rtdata;
            if(historicalMap.containsKey(dataPointId)) {
                recordNumber = historicalMap.get(dataPointId);
            }
        }

        result.addData("historicalRecordStart", recordNumber);
        return result;
    }

    @DwrPermission(user = true)
    public ProcessResult pakBusUtilityUpdate() {
        ProcessResult result = new ProcessResult();
        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        // With no testing utility on the user, the poll reports only running=false and no other
        // keys.
        if (utility == null) {
            result.addData("running", false);
        } else {
            result.addData("running", true);

            // hasTables is false until the utility has a table list.
            result.addData("hasTables", utility.getTables() != null);
            result.addData("tables", utility.getTables());

            // Historical Data
            result.addData("requestingHistoricalData", utility.isRequestingHistorical());
            result.addData("historicalDataReady", utility.isHistoricalDataReady());
            result.addData("historicalData", utility.getHistoricalData());
            // Ready flags are consumed by the poll: after one reports true it is reset, so the
            // next poll shows false. The historicalData payload itself is sent on every poll.
            if (utility.isHistoricalDataReady())
                utility.setHistoricalDataReady(false);
                
            //Realtime Data
            result.addData("requestingRealtimeData", utility.isRequestingRealtimeData());
            result.addData("realtimeDataReady", utility.isRealtimeDataReady());
            result.addData("realtimeData", utility.getRealtimeData());
            // Same consume-once handling for realtime data; realtimeData is sent whether or not it
            // is ready.
            if(utility.isRealtimeDataReady())
                utility.setRealtimeDataReady(false);
            
            //Logger Time
            result.addData("requestingTime", utility.isRequestingTime());
            result.addData("loggerTimeReady", utility.isTimeReady());
            if (utility.isTimeReady()) {
                // loggerTime is included only on the poll where the time is ready, converted from
                // a Joda DateTime to java.util.Date.
                result.addData("loggerTime", utility.getDataloggerTime().toDate());
                utility.setTimeReady(false);
            }

            // Logger files.
            result.addData("requestingFiles", utility.isRequestingFiles());
            result.addData("loggerFilesReady", utility.isFilesReady());
            if (utility.isFilesReady()) {
                // loggerFiles is sent only on the poll where the listing is ready, then the flag
                // is reset.
                result.addData("loggerFiles", utility.getFiles());
                utility.setFilesReady(false);
            }

            // Logger File Download.
            result.addData("downloadingFile", utility.isDownloadingFile());
            result.addData("fileDownloaded", utility.isDownloadedFileReady());
            result.addData("downloadingFilename", utility.getDownloadingFilename());
            if (utility.isDownloadedFileReady())
                utility.setDownloadedFileReady(false);

            // Program stats
            result.addData("requestingProgramStats", utility.isRequestingProgramStats());
            result.addData("programStatsReady", utility.isProgramStatsReady());
            if (utility.isProgramStatsReady()) {
                // The flag is reset before the stats are read. Both happen in the same call, so
                // programStats is still sent this once.
                utility.setProgramStatsReady(false);
                result.addData("programStats", utility.getProgramStats());
            }

            // update uploaded file info from file control
            result.addData("uploadingFile", utility.isUploadingFile());
            // Upload progress is reported on every poll, while uploadedFileReady is cleared after
            // being reported true.
            result.addData("uploadedFileProgress", utility.getUploadingFileProgress());
            result.addData("uploadedFileReady", utility.isUploadedFileReady());
            if(utility.isUploadedFileReady())
                utility.setUploadedFileReady(false);
            
            result.addData("requestingFileControl", utility.isRequestingFileControl());
            result.addData("fileControlReady", utility.isFileControlReady());
            // File control has no payload here, only its requesting and ready flags.
            if (utility.isFileControlReady()) {
                utility.setFileControlReady(false);
            }

            // Errors.
            Set<TranslatableMessage> messages = utility.getErrorMessages();
            // Errors are added at the result's default message level. The returned set is then
            // cleared once its messages have been copied.
            for (TranslatableMessage message : messages) {
                result.addMessage(message);
            }
            messages.clear();

            // Infos.
            messages = utility.getInfoMessages();
            // Info messages go in at info level and the set is cleared the same way.
            for (TranslatableMessage message : messages) {
                result.addMessage(ProcessMessage.Level.info, message);
            }
            messages.clear();
        }
        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult requestMostRecentData(String tableName, int limit){
    	ProcessResult result = new ProcessResult();
    	User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);

        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        // Table requests also need the table list to be loaded, which is stricter than the clock
        // and file requests. Those only need a utility that exists and is running.
        if (utility == null || utility.getTables() == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }

        try {
            // Only queues the request; its data arrives through later pakBusUtilityUpdate polls.
            utility.requestMostRecentData(tableName, limit);
        } catch (Exception e) {
            // Any exception is logged and returned to the page as a dsEdit.pakbus.utility.error
            // message, not thrown.
            LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult requestHistoricalData(String tableName, int recordNumber){
    	ProcessResult result = new ProcessResult();
    	User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);
        
        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        if (utility == null || utility.getTables() == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }

        try {
        	
            // Asks for records from recordNumber onward. As with the most recent data request,
            // results come back through the poll.
            utility.requestRecordToNewestData(tableName, recordNumber);
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }

        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult checkClock(Date date, boolean useServerTime){
    	ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);

        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        if (utility == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }
        try {
        	//If we were provided a time to set or told to use the servers time then send it
        	if(useServerTime) {
        		utility.requestClockCheck(new DateTime());
        	}else if(date == null){
        		utility.requestClockCheck(null);
        	}else {
        		utility.requestClockCheck(new DateTime(date.getTime()));
        	}
            
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }

    @DwrPermission(user = true)
    public ProcessResult listFiles(){
    	ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);

        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        if (utility == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }
        try {
            // Only queues the listing; the files appear as loggerFiles in a later poll once
            // loggerFilesReady is true.
            utility.requestFileList();
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult downloadFile(String filename){
    	ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);

        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        if (utility == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }
        try {
            // The filename is passed through as given; progress shows in the poll's
            // downloadingFile and fileDownloaded keys.
            utility.requestFileDownload(filename);
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
    
    @DwrPermission(user = true)
    public ProcessResult loadProgram(String programName){
    	ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);

        PakBusUtility utility = Common.getHttpUser().getTestingUtility(PakBusUtility.class);
        if (utility == null) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.notReady"));
            return result;
        } else if (!utility.isRunning()) {
            result.addMessage(new  TranslatableMessage("dsEdit.pakbus.utility.notRunning"));
            return result;
        }
        try {
            // file control command code 13
            utility.requestFileControl(13, programName);
        } catch (Exception e) {
        	LOG.error(e.getMessage(), e);
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
    
    /**
     * Start the datasource utility for scans/testing.
     * @param inetAddress
     * @param port
     * @param timeout
     * @param networkPollPeriods
     * @param networkAddress
     * @param loggerAddress
     * @param neighborAddress
     * @param roundTripTime
     * @param securityCode
     * @return
     */
    @DwrPermission(user = true)
    public ProcessResult startIpUtility(String inetAddress, int port, int timeout, int networkPollPeriods, int networkPollPeriodType, 
                                 short networkAddress, short loggerAddress, short neighborAddress, int roundTripTime, int securityCode, int tableRequestRetryDelay){
        ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);
        
        // The stored copy of the edited data source is checked, and starting is refused while it
        // is saved and enabled. When the DAO finds none for the id, the utility may start.
        DataSourceVO<?> ds = DataSourceDao.getInstance().get(user.getEditDataSource().getId());
        if(ds != null && ds.isEnabled()){
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.dataSourceRunning"));
            return result;
        }
        
        PakBusUtility utility = user.getTestingUtility(PakBusUtility.class);
        // Any earlier utility is cancelled first. A failed cancel is only logged, and starting
        // goes ahead.
        if (utility != null) {
            try{
                utility.cancel();
            }catch(Exception e) {
                LOG.error(e.getMessage(),e);
            }
        }
        
        
        try {
            // The utility talks to a single logger, whose configuration is built from the page's
            // parameters.
            DataloggerConfiguration config = new DataloggerConfiguration();
            config.setAddress(loggerAddress);
            config.setNeighborAddress(neighborAddress);
            config.setRoundTripTime(roundTripTime);
            config.setSecurityCode(securityCode);
            config.setTableRequestRetryDelay(tableRequestRetryDelay);
            
            // The network poll period is converted to milliseconds by Common.getMillis from its
            // type and count.
            utility = new PakBusIpUtility(networkAddress, config, Common.getMillis(networkPollPeriodType, networkPollPeriods), inetAddress, port, timeout);
            // initialize runs before setTestingUtility. If it throws, the user keeps the earlier,
            // already cancelled utility and gets an error message.
            utility.initialize();
            user.setTestingUtility(utility);
        }catch(Exception e) {
            // Unlike the request methods, start failures are returned as a message without being
            // logged.
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
    
    /**
     * Start the datasource utility for scans/testing.
     * @param commPortId
     * @param baudRate
     * @param networkPollPeriods
     * @param networkAddress
     * @param loggerAddress
     * @param neighborAddress
     * @param roundTripTime
     * @param securityCode
     * @return
     */
    @DwrPermission(user = true)
    public ProcessResult startSerialUtility(String commPortId, int baudRate, int flowControlIn, int flowControlOut,
            int dataBits, int stopBits, int parity, int networkPollPeriods, int networkPollPeriodType, short networkAddress, short loggerAddress,
            short neighborAddress, int roundTripTime, int securityCode, int tableRequestRetryDelay){
        ProcessResult result = new ProcessResult();
        User user = Common.getHttpUser();
        Permissions.ensureDataSourcePermission(user);
        
        DataSourceVO<?> ds = DataSourceDao.getInstance().get(user.getEditDataSource().getId());
        if(ds != null && ds.isEnabled()){
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.dataSourceRunning"));
            return result;
        }
        
        PakBusUtility utility = user.getTestingUtility(PakBusUtility.class);
        if (utility != null) {
            try{
                utility.cancel();
            }catch(Exception e) {
                LOG.error(e.getMessage(),e);
            }
        }
        
        try {
            // A blank port id throws at once, so the catch below reports "No serial port
            // selected." as the error text.
            if(StringUtils.isBlank(commPortId)) {
                throw new Exception("No serial port selected.");
            }
            
            SerialParameters params = new SerialParameters();
            params.setCommPortId(commPortId);
            // A fixed owner name is put into the serial parameters for the port.
            params.setPortOwnerName("Mango Pakbus Serial Data Source Scan");
            params.setBaudRate(baudRate);
            params.setFlowControlIn(flowControlIn);
            params.setFlowControlOut(flowControlOut);
            params.setDataBits(dataBits);
            params.setStopBits(stopBits);
            params.setParity(parity);
            DataloggerConfiguration config = new DataloggerConfiguration();
            config.setAddress(loggerAddress);
            config.setNeighborAddress(neighborAddress);
            config.setRoundTripTime(roundTripTime);
            config.setSecurityCode(securityCode);
            config.setTableRequestRetryDelay(tableRequestRetryDelay);
            
            // Built like the IP utility, but the serial parameters take the place of address, port
            // and timeout.
            utility = new PakBusSerialUtility(networkAddress, config, Common.getMillis(networkPollPeriodType, networkPollPeriods), params);
            utility.initialize();
            user.setTestingUtility(utility);
        }catch(Exception e) {
            result.addMessage(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
        }
        return result;
    }
}

/*
 * Drives an interactive session with one PakBus datalogger. initialize opens the network through
 * the subclass's setNetworkStreams, wires up a DataloggerRT that reports back through the
 * DataloggerListener callbacks, and starts this thread to poll the network. Most public request
 * methods check a requesting flag, send the request, and set requesting true and ready false. The
 * matching callback stores the result, sets ready and clears requesting, or adds an error message
 * instead. Callers poll the is/get accessors and reset ready flags through the setters once they
 * have read a result.
 */
package com.tallaren.mango.pakbus.dwr;

import com.campbellsci.pakbus.FileInfo;
import com.campbellsci.pakbus.Network;
import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.DataloggerListener;
import com.tallaren.mango.pakbus.PakBusLoggerFileInfo;
import com.tallaren.mango.pakbus.PakBusLoggerProgramStats;
import com.tallaren.mango.pakbus.PakBusLoggerTable;
import com.tallaren.mango.pakbus.rt.DataloggerRT;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;
import com.serotonin.m2m2.web.dwr.beans.TestingUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.joda.time.DateTime;

public abstract class PakBusUtility extends Thread implements TestingUtility, DataloggerListener {

	private final Log LOG = LogFactory.getLog(PakBusUtility.class);

	protected Network network;
	protected short networkAddress;
	/**
	 * Sleep in milliseconds between network.check_state calls in run.
	 */
	protected long networkPollPeriod;

	private DataloggerConfiguration loggerConfiguration;
	private DataloggerRT logger;
	
	/**
	 * Null until recievedTableDefinitions delivers the logger's tables.
	 */
	private List<PakBusLoggerTable> tables;

	private PakBusLoggerColumnData realtimeData;
	private PakBusLoggerTableData historicalData;
	/**
	 * Each operation pairs a requesting flag, which blocks a second request while one is
	 * outstanding, with a ready flag set by its completion callback.
	 */
	private volatile boolean requestingHistorical;
	private volatile boolean historicalDataReady;
	private volatile boolean requestingRealtimeData;
	private volatile boolean realtimeDataReady;

    private volatile boolean running;
	/**
	 * Set when a file control succeeds; while it is true, run skips check_state until
	 * NetworkRestartTask reattaches the streams.
	 */
	private volatile boolean waitingForRestart;

	private Set<TranslatableMessage> infoMessages;
	private Set<TranslatableMessage> errorMessages;	

	private volatile boolean requestingTime;
	private boolean timeReady;
	private DateTime dataloggerTime;
	/**
	 * Local time at which dataloggerTime arrived; requestClockCheck uses it to estimate the
	 * logger's current clock.
	 */
	private DateTime recievedDataloggerTime;

	private volatile boolean requestingFiles;
	private boolean filesReady;
	/**
	 * Null until the first successful file listing.
	 */
	private List<PakBusLoggerFileInfo> files;
	private volatile boolean downloadingFile;
	private boolean downloadedFileReady;
	private String downloadingFilename;
	/**
	 * Downloaded bytes keyed by filename; each buffer grows as fragments arrive for
	 * downloadingFilename.
	 */
	private Map<String, ByteArrayOutputStream> downloadedFiles;

	private volatile boolean requestingProgramStats;
	private boolean programStatsReady;
	private PakBusLoggerProgramStats programStats;
	private volatile boolean uploadingFile;
	private boolean uploadedFileReady;
	/**
	 * Ratio bytesSent / bytesToSend for the current upload.
	 */
	private float uploadingFileProgress;
	private volatile boolean requestingFileControl;
	private boolean fileControlReady;
	
	public PakBusUtility(short networkAddress,
						 DataloggerConfiguration loggerConfiguration,
						 long networkPollPeriod) {
		
        // The thread name carries the configured logger address.
        super("PakBusUtility " + loggerConfiguration.getAddress());
		this.networkAddress = networkAddress;
		this.networkPollPeriod = networkPollPeriod;
		this.loggerConfiguration = loggerConfiguration;
		// Concurrent collections, because the polling loop, the restart timeout task and request
		// callers all write to them.
		this.downloadedFiles = new ConcurrentHashMap<String, ByteArrayOutputStream>();
		this.infoMessages = new ConcurrentHashSet<TranslatableMessage>();
		this.errorMessages = new ConcurrentHashSet<TranslatableMessage>();
	}

	/**
	 * Order matters: the streams are attached before the DataloggerRT is built and asked for
	 * tables, and running is set before start() so that run's loop does not exit at once.
	 */
	public void initialize() throws Exception{

	    this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.initializingNetwork", networkAddress));

		network = new Network(networkAddress, null, null);
		setNetworkStreams(network);

		logger = new DataloggerRT(loggerConfiguration, network);
		logger.addListener(this);
		logger.initialize();
		// Asynchronous: the tables arrive later in recievedTableDefinitions, or a failure adds an
		// error message.
		logger.requestTableDefinitions(false);
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestingTableDefinitions"));

		running = true;
		start();
	}

	protected abstract void setNetworkStreams(Network network) throws Exception;

	/**
	 * The streams are detached from the Network before the subclass releases the underlying port.
	 */
	public void shutdownNetwork() throws Exception{
	    network.set_io_streams(null, null);
		shutdownNetworkImpl();
	}

	protected abstract void shutdownNetworkImpl() throws Exception;

	/**
	 * Clearing running lets run exit after its current sleep; a failed shutdown is only logged,
	 * and the listener is removed either way.
	 */
	public void cancel(){
	    try {
			running = false;
			shutdownNetwork();
		}
		catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		logger.removeListener(this);
	}

	@Override
	public void recievedTableDefinitions(short address, List<PakBusLoggerTable> tables){
		this.tables = tables;
	}

	@Override
	public void recievedTableDefinitionsFailed(short address, int errorCode, TranslatableMessage reason){
		this.errorMessages.add(new TranslatableMessage("pakbus.event.getTableDefinitionsFailed",
				address, reason));		
	}

	/**
	 * Has no in-progress guard, so a new call just resets the flags; the value arrives in
	 * onRecieveValueComplete.
	 */
	public void requestValue(String tableName, String columnName, short length, int dataTypeId) throws Exception{
		this.requestingRealtimeData = true;
		this.realtimeDataReady = false;
		logger.requestValue(tableName, columnName, length, dataTypeId);
	}

	/**
	 * Rejected with an error while any historical request is outstanding; otherwise historicalData
	 * becomes an empty table that onRecords fills until onRecieveDataComplete marks it ready.
	 */
	public void requestRecordToNewestData(String tableName, long limit) throws Exception{
		if(requestingHistorical){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingHistoricalData"));
			return;
		}

		this.requestingHistorical = true;
		this.historicalDataReady = false;
		this.historicalData = new PakBusLoggerTableData();
		logger.requestRecordToNewestData(tableName, limit);
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedHistoricalData", tableName, limit));
	}

	/**
	 * Same flow as requestRecordToNewestData, except that limit goes to requestMostRecentData.
	 */
	public void requestMostRecentData(String tableName, int limit) throws Exception{
		if(requestingHistorical){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingHistoricalData"));
			return;
		}

		this.requestingHistorical = true;
		this.historicalDataReady = false;
		this.historicalData = new PakBusLoggerTableData();
		logger.requestMostRecentData(tableName, limit);
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedLatestData", tableName, limit));
	}

	@Override
	public void onRecieveValueComplete(short transactionNo, short address, String tableName, String columnName, List<ValueBase> data, long timestamp, long recordNumber){
		// The column number is -1 for a single fetched value.
		this.realtimeData = new PakBusLoggerColumnData(tableName, -1, columnName, data, timestamp, recordNumber);
		this.realtimeDataReady = true;
		this.requestingRealtimeData = false;
	}

	@Override
	public void onRecieveValueFailed(short transactionNumber, short address, int errorCode, TranslatableMessage reason){
	    this.errorMessages.add(new TranslatableMessage("pakbus.event.utility.getValueFailed", address, reason));
		this.requestingRealtimeData = false;
	}

	@Override
	public void onRecieveDataComplete(short transactionNo, short address, String tableName){
		this.historicalDataReady = true;
		this.requestingHistorical = false;
	}

	@Override
	public void onRecieveDataFailed(short transactionNumber, short address, String tableName, int errorCode, TranslatableMessage reason){
	    this.errorMessages.add(new TranslatableMessage("pakbus.event.dataCollectFailed", address, tableName, reason));
		// A failure clears requesting but leaves historicalDataReady false; rows already added
		// stay in historicalData.
		this.requestingHistorical = false;
	}

	/**
	 * Pivots column-keyed lists into rows. The row count is the size of the first key's list, and
	 * row i takes element i from every column. Example: columns B (number 1) and A (number 2) with
	 * three values each give three rows, each sorted to [B, A] and stamped with the record number
	 * of the column iterated last.
	 */
	@Override
	public void onRecords(short transactionNo, short address, String tableName, Map<String, List<PakBusLoggerColumnData>> valueMap){

		Iterator<String> it = valueMap.keySet().iterator();

		// An empty map adds no rows.
		if(!it.hasNext())
			return;

		int totalRecords = valueMap.get(it.next()).size();
		// The iterator is recreated so the first column is included in every row.
		it = valueMap.keySet().iterator();

		for(int i = 0; i < totalRecords; i++){
			String lastColumnName = null;
			List<PakBusLoggerColumnData> rowData = new ArrayList<PakBusLoggerColumnData>();
			while(it.hasNext()){
				String columnName = it.next();
				rowData.add(valueMap.get(columnName).get(i));
				//Get the last column
				if(!it.hasNext())
					lastColumnName = columnName;
			}
			//Sort the list of columns by their column numbers
			Collections.sort(rowData, new Comparator<PakBusLoggerColumnData>(){
				// Ascending column number, so column order in a row does not depend on the map's
				// iteration order.
				@Override
				public int compare(PakBusLoggerColumnData o1, PakBusLoggerColumnData o2) {
					return o1.getColumnNumber() - o2.getColumnNumber();
				}				
			});
			//Construct the row
			if(lastColumnName != null){
				PakBusLoggerRowData row = new PakBusLoggerRowData(valueMap.get(lastColumnName).get(i).getRecordNumber(), rowData);
				this.historicalData.addRow(row);
			}
			//Restart at the beginning
			it = valueMap.keySet().iterator();
		}		
	}

	/**
	 * Request a clock check and optionally set the clock
	 * @param dateTime - DateTime to set, if null the logger time will only be requested
	 */
	public void requestClockCheck(DateTime dateTime) throws Exception{
		if(requestingTime){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingTime"));
			return;
		}

		// Setting the clock needs an earlier read, because the offset is worked out from the last
		// logger time and the moment it arrived.
		if(dateTime != null && this.dataloggerTime == null){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.cannotSetTimeUnlessPreviouslyRequested"));
			return;
		}else if(dateTime == null){
			// A zero offset only reads the clock.
			this.logger.checkClock(0L);
		}else{
			// Example: the logger reported 12:00:00.000, received at local 12:00:00.000. Five
			// seconds later elapsedMs is 5000 and the estimated logger clock is 12:00:05.000, so a
			// target of 12:00:07.000 gives offsetMs 2000, sent as 2,000,000,000 (milliseconds
			// times 1,000,000, i.e. nanoseconds).
			long elapsedMs = System.currentTimeMillis() - this.recievedDataloggerTime.getMillis();
			long currentDataloggerTime = elapsedMs + this.dataloggerTime.getMillis();
			long offsetMs = dateTime.getMillis() - currentDataloggerTime;
			this.logger.checkClock(offsetMs * 1000000);
		}
		// The flags are set only after checkClock returns, so a thrown exception leaves them
		// unchanged.
		this.timeReady = false;
		this.requestingTime = true;

		if(dateTime != null){
			this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedClockSet"));
		}else{
			this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedClockCheck"));
		}
	}

	@Override
	public void recievedDataloggerTime(short transactionNo, short address, DateTime loggerTime, DateTime timeReceived) {
		// Both times are kept together so that a later clock set can extrapolate the logger's
		// current time.
		this.dataloggerTime = loggerTime;
		this.recievedDataloggerTime = timeReceived;
		this.timeReady = true;
		this.requestingTime = false;
	}

	@Override
	public void dataloggerTimeRequestFailed(short transactionNumber, short address, int outcome) {
	    this.errorMessages.add(new TranslatableMessage("pakbus.event.clockCheckFailed", address));
		this.requestingTime = false;
	}

	@Override
	public void setDataloggerTime(short transactionNumber, short address) {
		try {
			this.requestingTime = false;
			requestClockCheck(null);
			this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedClockCheck"));
		}
		catch (Exception e) {
			this.errorMessages.add(new TranslatableMessage("pakbus.event.clockCheckFailed", address));
		}
	}

	public void requestFileList() throws Exception{
		// A request already in progress is not repeated; the caller gets an error message instead.
		if(this.requestingFiles){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingFiles"));
			return;
		}
		this.logger.requestFiles();
		this.filesReady = false;
		this.requestingFiles = true;
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedFiles"));
	}
	
	@Override
	public void recievedFileList(short transactionNumber, boolean success, short address, List<FileInfo> files){
		if(success){
			// The list is replaced only on success; a failure keeps the previous list, and
			// filesReady stays false.
			this.files = new ArrayList<PakBusLoggerFileInfo>();
			for(FileInfo file : files)
				this.files.add(new PakBusLoggerFileInfo(file));
			this.filesReady = true;
		}else
		    this.errorMessages.add(new TranslatableMessage("pakbus.event.fileListFailed", address));
		
		this.requestingFiles = false;
	}

	public void requestFileDownload(String filename) throws Exception{
		if(this.downloadingFile){
		    this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyDownloadingFile"));
			return;
		}
		// Any earlier buffer for the same filename is replaced with an empty one before the
		// request goes out.
		this.downloadedFiles.put(filename, new ByteArrayOutputStream());
		this.logger.requestFile(filename);
		this.downloadingFilename = filename;
		this.downloadedFileReady = false;
		this.downloadingFile = true;
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedFileDownload"));
	}

	@Override
	public void recievedFileFragment(short transactionNumber, short address, byte[] fragment) {
		// Fragments are appended in arrival order to the buffer of the file currently downloading.
		ByteArrayOutputStream stream = this.downloadedFiles.get(downloadingFilename);
		try {
			stream.write(fragment);
		}
		catch (IOException e) {
			LOG.error(e.getMessage() ,e);
			this.errorMessages.add(new TranslatableMessage("pakbus.event.downloadFileFailed", address));
			this.downloadingFile = false;
		}
	}

	@Override
	public void recievedFileComplete(short transactionNumber, boolean success, short address) {
		if(success)
			this.downloadedFileReady = true;
		else{
		    this.errorMessages.add(new TranslatableMessage("pakbus.event.downloadFileFailed", address));
		}
		this.downloadingFile = false;
	}

	public void uploadFile(String programName, InputStream is) throws Exception{
		if(this.uploadingFile){
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyUploadingFile"));
			return;
		}
		// available() > 0 is the only check on the stream; a null or empty stream adds an
		// invalidFile error and nothing is sent.
		if(is != null && is.available() > 0){
			this.logger.uploadFile(programName, is);
			this.uploadedFileReady = false;
			this.uploadingFile = true;
			this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.uploadingFile"));
		}else
			this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.invalidFile"));
	}

	@Override
	public void sendFileProgress(short transactionNumber, short address, int bytesToSend, int bytesSent) {
		// Example: 512 of 2048 bytes gives 0.25. Because this is float division, a zero
		// bytesToSend yields NaN or Infinity rather than throwing.
		this.uploadingFileProgress = (float) bytesSent / bytesToSend;
	}

	@Override
	public void sendFileComplete(short transactionNumber, boolean success, short address) {
		if(success)
			this.uploadedFileReady = true;
		else{
		    this.errorMessages.add(new TranslatableMessage("pakbus.event.fileUploadFailed", address));
		}
		this.uploadingFile = false;
	}

	public void requestProgramStats() throws Exception{
		if(this.requestingProgramStats){
		    this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingProgramStats"));
			return;
		}
		this.logger.requestProgramStats();
		this.programStatsReady = false;
		this.requestingProgramStats = true;
		this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedProgramStats"));
	}

	@Override
	public void programStatsComplete(short transactionNumber, boolean success, short address, String programName, String result) {
		if(success){		    
			this.programStatsReady = true;
			// Stats are stored only on success; a failure keeps the previous stats object.
			this.programStats = new PakBusLoggerProgramStats(programName, result);
		}else{
		    this.errorMessages.add(new TranslatableMessage("pakbus.event.programStatsRequestFailed", address));
		}
		this.requestingProgramStats = false;
	}

	public void requestFileControl(int command, String filename) throws Exception{
		if(this.requestingFileControl){
		    this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.alreadyRequestingFileControl"));
			return;
		}
		this.logger.requestFileControl(command, filename);
		this.fileControlReady = false;
		this.requestingFileControl = true;
		// Command 0x0D gets a message naming the file; any other command gets the generic
		// file-control message.
		if(command == 0x0D){
		    this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.settingNewProgram", filename));
		}else{
			this.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.requestedFileControl"));
		}
	}

	@Override
	public void fileControlComplete(short transactionNumber, boolean success, short address, int waitMs) {
		if(success){
			this.fileControlReady = true;
			// Success pauses polling in run until NetworkRestartTask clears this flag.
			this.waitingForRestart = true;
		}else{
		    this.errorMessages.add(new TranslatableMessage("pakbus.event.fileControlRequestFailed", address));
		}

		// A restart is scheduled whenever waitMs is positive, whether or not the command
		// succeeded; waitMs / 1000 reports whole seconds, so 4500 ms shows as 4.
		if(waitMs > 0){
			try {
			    this.infoMessages.add(new TranslatableMessage("pakbus.event.loggerRestarting", address, waitMs / 1000));
			    new TimeoutTask(waitMs, new NetworkRestartTask(this));
			}
			catch (Exception e) {
				LOG.error(e.getMessage(), e);
				this.errorMessages.add(new TranslatableMessage("common.default", e.getMessage()));
			}
		}
		this.requestingFileControl = false;
	}

	public List<PakBusLoggerTable> getTables(){
		return tables;
	}

	public PakBusLoggerColumnData getRealtimeData(){
		return realtimeData;
	}

	public PakBusLoggerTableData getHistoricalData(){
		return historicalData;
	}

	public boolean isRequestingRealtimeData() {
		return requestingRealtimeData;
	}

	public boolean isRequestingHistorical() {
		return requestingHistorical;
	}

	public boolean isHistoricalDataReady() {
		return historicalDataReady;
	}

	/**
	 * The ready setters let callers clear a flag after consuming its result, so that a later poll
	 * does not read a stale result as new.
	 */
	public void setHistoricalDataReady(boolean ready){
		historicalDataReady = ready;
	}

	public boolean isRealtimeDataReady() {
		return realtimeDataReady;
	}

	public void setRealtimeDataReady(boolean ready){
		realtimeDataReady = ready;
	}

	public boolean isRequestingTime(){
		return requestingTime;
	}

	public boolean isTimeReady(){
		return timeReady;
	}

	public void setTimeReady(boolean ready){
		timeReady = ready;
	}

	public DateTime getDataloggerTime(){
		return dataloggerTime;
	}

	public boolean isRequestingFiles(){
		return requestingFiles;
	}

	public boolean isFilesReady(){
		return filesReady;
	}

	public void setFilesReady(boolean ready){
		this.filesReady = ready;
	}

	public List<PakBusLoggerFileInfo > getFiles(){
		return files;
	}

	public boolean isDownloadingFile(){
		return downloadingFile;
	}

	public boolean isDownloadedFileReady(){
		return downloadedFileReady;
	}

	public void setDownloadedFileReady(boolean ready){
		this.downloadedFileReady = ready;
	}

	public String getDownloadingFilename(){
		return downloadingFilename;
	}

	public Set<TranslatableMessage> getErrorMessages(){
		return errorMessages;
	}

	public Set<TranslatableMessage> getInfoMessages(){
		return infoMessages;
	}

	public boolean isRunning(){
		return running;
	}

	/**
	 * Returns the buffer even while its download is still running; null for a filename never
	 * requested.
	 */
	public ByteArrayOutputStream getFileStream(String filename){
		return this.downloadedFiles.get(filename);
	}

	public boolean isRequestingProgramStats(){
		return this.requestingProgramStats;
	}

	public boolean isProgramStatsReady(){
		return this.programStatsReady;
	}

	public void setProgramStatsReady(boolean ready){
		this.programStatsReady = ready;
	}

	public PakBusLoggerProgramStats getProgramStats(){
		return programStats;
	}

	public boolean isUploadingFile(){
		return uploadingFile;
	}

	public boolean isUploadedFileReady(){
		return uploadedFileReady;
	}

	public void setUploadedFileReady(boolean ready){
		this.uploadedFileReady = ready;
	}

	public float getUploadingFileProgress(){
		return uploadingFileProgress;
	}

	public boolean isRequestingFileControl(){
		return requestingFileControl;
	}

	public boolean isFileControlReady(){
		return fileControlReady;
	}

	public void setFileControlReady(boolean ready){
		this.fileControlReady = ready;
	}

	@Override
	public void run() {
		// Any exception from check_state or from sleep, including an interrupt, ends the loop for
		// good: running is cleared and the message is recorded.
		while(running){
			try {
				if(!waitingForRestart)
					network.check_state();
				Thread.sleep(networkPollPeriod);
			}
			catch (Exception e) {
				running = false;
				LOG.error(e.getMessage(), e);
				this.errorMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.error", e.getMessage()));
			}
		}
	}

	//
	// Timeout class to restart the network
	//
	class NetworkRestartTask extends TimeoutClient{

	    /**
	     * The utility whose network is restarted; its private fields are reachable because this is
	     * a nested class.
	     */
	    private PakBusUtility utility;

	    NetworkRestartTask(PakBusUtility util){
	        this.utility = util;
	    }

		/**
		 * Runs when the TimeoutTask from fileControlComplete fires. It closes the port, reopens
		 * streams on the same Network, resumes polling, and then requests program stats, which
		 * come back through programStatsComplete. If an exception comes before waitingForRestart
		 * is cleared, polling stays paused.
		 */
		@Override
		public void scheduleTimeout(long fireTime) {
			try {
			    utility.shutdownNetwork();
			    utility.infoMessages.add(new TranslatableMessage("dsEdit.pakbus.utility.initializingNetwork", utility.networkAddress));
			    utility.setNetworkStreams(utility.network);
			    utility.waitingForRestart = false;
			    utility.requestProgramStats();
			}
			catch (Exception e) {
				LOG.error(e.getMessage(), e);
				utility.getErrorMessages().add(new TranslatableMessage("common.default", e.getMessage()));
			}
		}

		@Override
		public String getThreadName() {
			return "PakBus Network Restart Task";
		}

	}
}

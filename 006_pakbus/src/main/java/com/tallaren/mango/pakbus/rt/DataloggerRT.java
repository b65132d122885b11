/*
 * Wraps one PakBus datalogger on a shared Network and turns each request into a library
 * transaction queued on that logger. The matching callback later reports the outcome to every
 * registered DataloggerListener. Request methods return the transaction number, so callers can
 * match it against the number passed back in each listener call. initialize must run before any
 * request, because every request dereferences the logger it creates. Table definitions received
 * from the logger are cached, both parsed and raw, so later requests can replay them and
 * restoreTableDefinitions can reinstate them. Static helpers convert PakBus ValueBase values into
 * Mango DataValues.
 */
package com.tallaren.mango.pakbus.rt;

import com.campbellsci.pakbus.ClockSetClient;
import com.campbellsci.pakbus.ClockSetTran;
import com.campbellsci.pakbus.ColumnDef;
import com.campbellsci.pakbus.DataCollectClient;
import com.campbellsci.pakbus.DataCollectModeMostRecent;
import com.campbellsci.pakbus.DataCollectModeRecordNoToNewest;
import com.campbellsci.pakbus.DataCollectTran;
import com.campbellsci.pakbus.Datalogger;
import com.campbellsci.pakbus.FileControlClient;
import com.campbellsci.pakbus.FileControlTran;
import com.campbellsci.pakbus.FileInfo;
import com.campbellsci.pakbus.GetFileClient;
import com.campbellsci.pakbus.GetFileTran;
import com.campbellsci.pakbus.GetProgStatsClient;
import com.campbellsci.pakbus.GetProgStatsTran;
import com.campbellsci.pakbus.GetTableDefsClient;
import com.campbellsci.pakbus.GetTableDefsTran;
import com.campbellsci.pakbus.GetValuesClient;
import com.campbellsci.pakbus.GetValuesTran;
import com.campbellsci.pakbus.ListFilesClient;
import com.campbellsci.pakbus.ListFilesTran;
import com.campbellsci.pakbus.LoggerDate;
import com.campbellsci.pakbus.Network;
import com.campbellsci.pakbus.Packet;
import com.campbellsci.pakbus.Record;
import com.campbellsci.pakbus.SendFileClient;
import com.campbellsci.pakbus.SendFileTran;
import com.campbellsci.pakbus.TableDef;
import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.DataloggerListener;
import com.tallaren.mango.pakbus.PakBusLoggerTable;
import com.tallaren.mango.pakbus.dwr.PakBusLoggerColumnData;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.joda.time.DateTime;

/**
 * Acts as the client for every transaction type it creates, so each overloaded on_complete is
 * picked by the transaction class the library calls back with.
 */
public class DataloggerRT implements GetTableDefsClient, GetValuesClient, DataCollectClient, ClockSetClient,
			ListFilesClient, GetFileClient, SendFileClient, FileControlClient, GetProgStatsClient {
	
	private final Log LOG = LogFactory.getLog(DataloggerRT.class);

	/**
	 * Supplies the logger address, neighbour address and round-trip time used by initialize, and
	 * the address stamped on every listener call.
	 */
	private DataloggerConfiguration configuration;
	private Network network;
	/**
	 * Null until initialize runs; isInitialized tests exactly this.
	 */
	private Datalogger logger;
	/**
	 * Null until the first successful table-definition transaction. requestTableDefinitions uses
	 * null to decide that a fetch is still needed.
	 */
	private List<PakBusLoggerTable> tableDefinitions;
	/**
	 * Raw definitions packet captured at the same moment as tableDefinitions, kept only so
	 * restoreTableDefinitions can push it back into the logger.
	 */
	private Packet rawTableDefs;
	/**
	 * Concurrent set, so listeners can be added or removed while a callback is iterating over
	 * them.
	 */
	private Set<DataloggerListener> listeners;
	
	public DataloggerRT(DataloggerConfiguration configuration, Network network){
		this.configuration = configuration;
		this.network = network;
		this.listeners = new ConcurrentHashSet<DataloggerListener>();
	}
	
	public short getAddress(){
		return this.configuration.getAddress();
	}
	
	public DataloggerConfiguration getConfiguration(){
		return this.configuration;
	}
	
	public void addListener(DataloggerListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(DataloggerListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Creates the library Datalogger from the configured addresses and registers it with the
	 * network before setting its round-trip time.
	 */
	public void initialize() throws Exception{
		this.logger = new Datalogger(this.configuration.getAddress(), this.configuration.getNeighborAddress());
		
		// Add the station to the network
		this.network.add_station(this.logger);
		
		// Set the round-trip-time
		this.logger.set_round_trip_time(this.configuration.getRoundTripTime());
	}
	
	public boolean isInitialized(){
		return this.logger != null;
	}
	
	//
	//
	// Table Definition Methods
	//
	public short requestTableDefinitions(boolean forceRefresh) throws Exception{
		if(forceRefresh || tableDefinitions == null){
			GetTableDefsTran tran = new GetTableDefsTran(this);
			this.logger.add_transaction(tran);
			return tran.get_tran_no();
		}else{
			//They don't need to be refreshed and we have them so spawn a timeout to send the data out again
			new TimeoutTask(10, new TableDefinitionResponseTimeoutClient());
			return -1;
		}
	}
	
	@Override
	public void on_complete(GetTableDefsTran transaction, int outcome)
			throws Exception {
		try{
			//Outcome 0 is success for this transaction
			if(outcome == 0){
				buildTableDefinitions(this.logger);
				for(DataloggerListener listener : listeners)
					listener.recievedTableDefinitions(this.configuration.getAddress(), this.tableDefinitions);
			}else{
				TranslatableMessage reason;
				// Maps this transaction's failure codes to message keys; codes outside 1 to 7 fall
				// to the unknown message.
				switch(outcome){
					case 1 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommLinkFailure"); break;
					case 2 : reason = new TranslatableMessage("pakbus.event.comms.outcomePortFailure"); break;
					case 3 : reason = new TranslatableMessage("pakbus.event.comms.outcomeTimeoutFailure"); break;
					case 4 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnroutableFailure"); break;
					case 5 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommFailure"); break;
					case 6 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnsupportedFailure"); break;
					case 7 : reason = new TranslatableMessage("pakbus.event.comms.outcomePermissionDenied"); break;
					default: reason = new TranslatableMessage("pakbus.event.comms.outcomeUnknown"); break;
				}
				for(DataloggerListener listener : listeners)
					listener.recievedTableDefinitionsFailed(this.configuration.getAddress(), outcome, reason);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Table numbers are 1-based: with a count of 3 the loop reads tables 1, 2 and 3. A new list
	 * replaces the old one rather than appending to it.
	 */
	private void buildTableDefinitions(Datalogger logger){
		this.rawTableDefs = logger.get_raw_table_defs();
		
		this.tableDefinitions = new ArrayList<PakBusLoggerTable>();
		for(int i=1;i<=logger.get_tables_count();i++){
			TableDef def = logger.get_table(i);
			PakBusLoggerTable table = new PakBusLoggerTable(def);
			this.tableDefinitions.add(table);
		}
	}
	
	/**
	 * Restore the table definitions as they were received from the logger. This
	 * operation trust that the table definitions were received from the logger and
	 * then requested to be reset back to that state by the caller.
	 */
	public void restoreTableDefinitions() throws Exception{
		// rawTableDefs is set only by a successful definitions request, so calling this before one
		// fails.
		if(this.rawTableDefs == null)
			throw new Exception("No table definitions to restore!");
		
		this.logger.set_raw_table_defs(this.rawTableDefs);
	}
	
	/**
	 * Runs from the timer scheduled in requestTableDefinitions. It sends listeners the cached
	 * definitions as if a fresh transaction had just finished, without any transaction number.
	 */
	class TableDefinitionResponseTimeoutClient extends TimeoutClient{

		@Override
		public void scheduleTimeout(long fireTime) {
			try{
				for(DataloggerListener listener : listeners)
					listener.recievedTableDefinitions(configuration.getAddress(), tableDefinitions);
			}catch(Exception e){
				LOG.error(e.getMessage(), e);
			}
		}

		@Override
		public String getThreadName() {
			return "PakBus Table Definition Response Timer";
		}
	}
	
	//
	// 
	// GetValuesTran Methods
	//
	public short requestValue(String tableName, String fieldName, short length, int dataType) throws Exception{
		//Map the Mango data type id to a PakBus value type
		int pakBusDataType;
		switch(dataType){
			case DataTypes.MULTISTATE:
				pakBusDataType = 6;
				break;
			case DataTypes.ALPHANUMERIC:
				pakBusDataType = 11;
				break;
			default:
				pakBusDataType = 9;
				break;
		}
		GetValuesTran tran = new GetValuesTran(this, tableName, fieldName, length, pakBusDataType);
		this.logger.add_transaction(tran);
		
		return tran.get_tran_no();
	}
	
	@Override
	public void on_complete(GetValuesTran transaction, int outcome, Record value) throws Exception {
		try{
			//Outcome 1 is success for this transaction
			if(outcome == 1){
				// The table and column names come from the returned record and its first value
				// rather than from the request arguments. The timestamp is the local time of
				// receipt, not a logger time.
				String tableName = value.get_table_def().name;
				ValueBase valueBase = value.get_value(0);
				String columnName = valueBase.get_name();
				for(DataloggerListener listener : listeners)
					listener.onRecieveValueComplete(transaction.get_tran_no(), this.configuration.getAddress(), tableName, columnName, value.get_values(), System.currentTimeMillis(), value.get_record_no());
			}else{
				TranslatableMessage reason;
				// The code numbering here differs from the other transactions, because success is
				// 1, so this switch has its own mapping.
				switch(outcome){
					case 2 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommFailure"); break;
					case 3 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommLinkFailure"); break;
					case 4 : reason = new TranslatableMessage("pakbus.event.comms.outcomePortFailure"); break;
					case 5 : reason = new TranslatableMessage("pakbus.event.comms.outcomeTimeoutFailure"); break;
					case 6 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnroutableFailure"); break;
					case 7 : reason = new TranslatableMessage("pakbus.event.comms.outcomePermissionDenied"); break;
					case 8 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnsupportedFailure"); break;
					case 9 : reason = new TranslatableMessage("pakbus.event.comms.outcomeInvalidTableOrField"); break;
					case 10 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnsupportedConversion"); break;
					case 11 : reason = new TranslatableMessage("pakbus.event.comms.outcomeMemoryBoundError"); break;
					default: reason = new TranslatableMessage("pakbus.event.comms.outcomeUnknown"); break;
				}
				for(DataloggerListener listener : listeners)
					listener.onRecieveValueFailed(transaction.get_tran_no(), this.configuration.getAddress(), outcome, reason);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	//
	// 
	// Data Collection Methods
	//
	public short requestMostRecentData(String tableName, int numberOfRecords) throws Exception{
		// Asks for the newest numberOfRecords records of the table.
		DataCollectTran tran = new DataCollectTran(tableName, this, new DataCollectModeMostRecent(numberOfRecords));
		this.logger.add_transaction(tran);
		
		return tran.get_tran_no();
	}
	
	public short requestRecordToNewestData(String tableName, long recordId) throws Exception{
		// Asks for every record from recordId through the newest, which lets a caller resume
		// collection after the last record it stored.
		DataCollectTran tran = new DataCollectTran(tableName, this, new DataCollectModeRecordNoToNewest(recordId));
		this.logger.add_transaction(tran);
		
		return tran.get_tran_no();
	}
	
	@Override
	public void on_complete(DataCollectTran transaction, int outcome)
			throws Exception {
		try{
			//Outcome 0 is success for this transaction
			if(outcome == 0){
				for(DataloggerListener listener : listeners)
					listener.onRecieveDataComplete(transaction.get_tran_no(), this.configuration.getAddress(), transaction.get_table_name());
			}else{
				TranslatableMessage reason;
				// Adds codes 8 (aborted) and 10 (invalid table definition) to the shared 1 to 7
				// mapping used for table definitions.
				switch(outcome){
					case 1 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommLinkFailure"); break;
					case 2 : reason = new TranslatableMessage("pakbus.event.comms.outcomePortFailure"); break;
					case 3 : reason = new TranslatableMessage("pakbus.event.comms.outcomeTimeoutFailure"); break;
					case 4 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnroutableFailure"); break;
					case 5 : reason = new TranslatableMessage("pakbus.event.comms.outcomeCommFailure"); break;
					case 6 : reason = new TranslatableMessage("pakbus.event.comms.outcomeUnsupportedFailure"); break;
					case 7 : reason = new TranslatableMessage("pakbus.event.comms.outcomePermissionDenied"); break;
					case 8 : reason = new TranslatableMessage("pakbus.event.comms.outcomeAborted"); break;
					case 9 : reason = new TranslatableMessage("pakbus.event.comms.outcomeInvalidTableOrField"); break;
					case 10 : reason = new TranslatableMessage("pakbus.event.comms.outcomeInvalidTableDefinition"); break;
					default: reason = new TranslatableMessage("pakbus.event.comms.outcomeUnknown"); break;
				}
				for(DataloggerListener listener : listeners)
					listener.onRecieveDataFailed(transaction.get_tran_no(), this.configuration.getAddress(), transaction.get_table_name(), outcome, reason);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	@Override
	public boolean on_records(DataCollectTran transaction, List<Record> records) {
		//Check for no records
		if(records.size() < 1){
			for(DataloggerListener listener : listeners)
				listener.onRecords(transaction.get_tran_no(), this.configuration.getAddress(), transaction.get_table_name(), new HashMap<String, List<PakBusLoggerColumnData>>());
			return true;
		}
	
		//Build the list of columns found in data collect transaction
		Map<String, List<PakBusLoggerColumnData>> columnNameMap = new HashMap<String, List<PakBusLoggerColumnData>>();
		for(Record record : records){
			for(ColumnDef column : record.get_table_def().columns){
				List<PakBusLoggerColumnData> columnData = columnNameMap.get(column.name);
				if(columnData == null){
					columnData = new ArrayList<PakBusLoggerColumnData>();
					columnNameMap.put(column.name, columnData);
				}
				
				List<ValueBase> values = new ArrayList<ValueBase>();
				// A column's values sit in consecutive slots starting at its index: an array
				// column of size 3 at index 4 reads slots 4, 5 and 6.
				int valueIndex = record.find_column_index(column.name);
				
				//String columns hold a single value, others one value per array element
				if(column.data_type == 11)
					values.add(record.get_value(valueIndex));
				else
					for(int i=0;i<column.dims.array_size();i++)
						values.add(record.get_value(valueIndex + i));
				
				// Each entry carries the record's logger timestamp in epoch milliseconds and its
				// record number, unlike single-value reads, which use local receive time.
				PakBusLoggerColumnData data = new PakBusLoggerColumnData(transaction.get_table_name(), column.column_no, column.name, values, record.get_time_stamp().to_calendar().getTimeInMillis(), record.get_record_no());
				
				columnData.add(data);
			}
		}
		
		for(DataloggerListener listener : listeners)
			listener.onRecords(transaction.get_tran_no(), this.configuration.getAddress(), transaction.get_table_name(), columnNameMap);
	
		// Returns true after every batch, including an empty one.
		return true;
	}
	
	//
	//
	// Clock Methods
	//
	public short checkClock(long offsetNs) throws Exception{
		// Queues a clock transaction carrying offsetNs. The outcome tells whether the clock was
		// only read or was set.
		ClockSetTran tran = new ClockSetTran(this, offsetNs);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	
	@Override
	public void on_complete(ClockSetTran transaction, int outcome) throws Exception {
		try{
			//Outcome 1 is a clock read, outcome 2 is a clock set
			if(outcome == 1){
				// Captures local time at the moment of the callback, so listeners can compare it
				// with the logger time below.
				DateTime received = new DateTime();
				LoggerDate loggerDate = transaction.get_logger_time();
				// Moves the reported logger time forward by the transaction's round-trip time,
				// scaled by 1,000,000 into the nanoseconds add_nsec expects.
				loggerDate.add_nsec(transaction.get_round_trip_time() * 1000000L);
				DateTime loggerTime = new DateTime(loggerDate.to_calendar().getTimeInMillis());
				for(DataloggerListener listener : listeners)
					listener.recievedDataloggerTime(transaction.get_tran_no(), this.configuration.getAddress(), loggerTime, received);
			}else if(outcome == 2){
				for(DataloggerListener listener : listeners)
					listener.setDataloggerTime(transaction.get_tran_no(), this.configuration.getAddress());
			}else{
				// Every outcome other than a read or a set is passed on as a raw code, with no
				// translated message.
				for(DataloggerListener listener : listeners)
					listener.dataloggerTimeRequestFailed(transaction.get_tran_no(), this.configuration.getAddress(), outcome);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	//
	//
	// File Methods
	//
	public short requestFiles() throws Exception{
		ListFilesTran tran = new ListFilesTran(this);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	@Override
	public void on_complete(ListFilesTran transaction, int outcome, List<FileInfo> files) throws Exception {
		try{
			//Outcome 1 is success for this transaction
			if(outcome == 1){
				for(DataloggerListener listener : listeners)
					listener.recievedFileList(transaction.get_tran_no(), true, this.configuration.getAddress(), files);
			}else{
				// On failure, listeners get false and a null file list, so they must check the
				// flag before using the list.
				for(DataloggerListener listener : listeners)
					listener.recievedFileList(transaction.get_tran_no(), false, this.configuration.getAddress(), null);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	public short requestFile(String filename) throws Exception{
		GetFileTran tran = new GetFileTran(filename, this);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	
	@Override
	public boolean on_fragment(GetFileTran transaction, byte[] fragment) throws Exception {
		// Each chunk goes to listeners as it arrives. Listeners, not this class, must reassemble
		// the file until the completion callback reports success or failure.
		for(DataloggerListener listener : listeners)
			listener.recievedFileFragment(transaction.get_tran_no(), this.configuration.getAddress(), fragment);
		return true;
	}
	
	@Override
	public void on_complete(GetFileTran transaction, int outcome) throws Exception {
		try{
			//Outcome 0 is success for this transaction
			if(outcome == 0){
				for(DataloggerListener listener : listeners)
					listener.recievedFileComplete(transaction.get_tran_no(), true, this.configuration.getAddress());
			}else{
				for(DataloggerListener listener : listeners)
					listener.recievedFileComplete(transaction.get_tran_no(), false, this.configuration.getAddress());
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	public short requestProgramStats() throws Exception{
		GetProgStatsTran tran = new GetProgStatsTran(this);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	
	@Override
	public void on_complete(GetProgStatsTran transaction, int outcome)
			throws Exception {
		try{
			//Outcome 0 is success for this transaction
			if(outcome == 0){
				// The program name and compile result are read from the logger state that this
				// transaction just refreshed. On failure both are passed as null.
				for(DataloggerListener listener : listeners)
					listener.programStatsComplete(transaction.get_tran_no(), true, this.configuration.getAddress(), this.logger.get_program_name(), this.logger.get_compile_result());
			}else{
				for(DataloggerListener listener : listeners)
					listener.programStatsComplete(transaction.get_tran_no(), false, this.configuration.getAddress(), null, null);
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	public short requestFileControl(int command, String filename) throws Exception{
		// The command code is passed unchanged to the library.
		FileControlTran tran = new FileControlTran(this, command, filename);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	
	@Override
	public void on_complete(FileControlTran transaction, int outcome,
			int hold_off) throws Exception {
		try{
			//Outcome 1 is success for this transaction
			if(outcome == 1)
				for(DataloggerListener listener : listeners)
					listener.fileControlComplete(transaction.get_tran_no(), true, this.configuration.getAddress(), (hold_off * 1000));
			else
				for(DataloggerListener listener : listeners)
					listener.fileControlComplete(transaction.get_tran_no(), false, this.configuration.getAddress(), (hold_off * 1000));
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	public short uploadFile(String programName, InputStream is) throws Exception{
		// The stream is handed to the library transaction, which reads it while sending.
		SendFileTran tran = new SendFileTran(this, is, programName);
		this.logger.add_transaction(tran);
		return tran.get_tran_no();
	}
	
	@Override
	public boolean on_progress(SendFileTran transaction, int totalSize, int sent) {
		// Reports each progress step to listeners and returns true after every step.
		for(DataloggerListener listener : listeners)
			listener.sendFileProgress(transaction.get_tran_no(), this.configuration.getAddress(), totalSize, sent);
		return true;
	}

	@Override
	public void on_complete(SendFileTran transaction, int outcome) throws Exception {
		try{
			//Outcome 0 is success for this transaction
			if(outcome == 0){
				for(DataloggerListener listener : listeners)
					listener.sendFileComplete(transaction.get_tran_no(), true, this.configuration.getAddress());
			}else{
				for(DataloggerListener listener : listeners)
					listener.sendFileComplete(transaction.get_tran_no(), false, this.configuration.getAddress());
			}
		}catch(Exception e){
			LOG.error(e.getMessage(), e);
		}
	}
	
	//
	//Utility
	//
	public static DataValue coerceValueBase(ValueBase valueBase, int dataType){
		DataValue value = null;
		switch(dataType){
		case DataTypes.BINARY:
			switch(valueBase.get_data_type()){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 12:
			case 13:
			case 14:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
				value = new BinaryValue(valueBase.to_int() != 0);
				break;
			case 11: //String
				// Trimming first means padding around the digit does not turn a "0" into true.
				String asciiString = valueBase.toString().trim();
				value = new BinaryValue(!asciiString.equalsIgnoreCase("0"));
				break;
			}
			break;
		case DataTypes.MULTISTATE:
			value = new MultistateValue(valueBase.to_int());
			break;
		case DataTypes.NUMERIC:
			value = new NumericValue(valueBase.to_double());
			break;
		case DataTypes.ALPHANUMERIC:
			value = new AlphanumericValue(valueBase.format());
			break;
		}
		return value;
	}
	
	/**
	 * Picks a Mango type from the PakBus type code alone: one group becomes multistate, one
	 * numeric, one binary, and type 11 becomes trimmed text. Any code not listed returns null.
	 */
	public static DataValue guessDataValue(ValueBase valueBase){
		DataValue value = null;
		
		switch(valueBase.get_data_type()){
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 12:
			case 13:
			case 14:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				value = new MultistateValue(valueBase.to_int());
			break;
			case 7:
			case 8:
			case 9:
			case 18:
			case 24:
			case 25:
				value = new NumericValue(valueBase.to_double());
			break;
			case 10:
			case 17:
			case 27:
			case 28:
				value = new BinaryValue(valueBase.to_int() != 0);
			break;
			case 11: //String
				value = new AlphanumericValue(valueBase.toString().trim());
			break;
		}
		
		return value;
	}
	
}

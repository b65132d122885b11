/*
 * Polls a PakBus network of dataloggers for data point values, as an abstract data source whose
 * subclasses supply the network streams and their shutdown. Each point is either realtime, read
 * one value per request and matched to its reply by transaction number, or historical, grouped by
 * logger and table and read as records from a stored record position onward. Polling of a logger
 * waits while a table definition task is pending for it. Replies arrive through the
 * DataloggerListener callbacks, which store values, clear pending state and re-arm points for the
 * next poll. Some error codes reset the network on a separate thread, and historical record
 * positions are saved as persistent data.
 */
package com.tallaren.mango.pakbus.rt;

import com.campbellsci.pakbus.FileInfo;
import com.campbellsci.pakbus.Network;
import com.campbellsci.pakbus.ValueBase;
import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.DataloggerListener;
import com.tallaren.mango.pakbus.PakBusLoggerTable;
import com.tallaren.mango.pakbus.dwr.PakBusLoggerColumnData;
import com.tallaren.mango.pakbus.vo.PakBusDataSourceVO;
import com.tallaren.mango.pakbus.vo.PakBusPointLocatorVO;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataSource.PollingDataSource;
import com.serotonin.m2m2.util.timeout.TimeoutClient;
import com.serotonin.m2m2.util.timeout.TimeoutTask;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.util.ConcurrentHashSet;
import org.joda.time.DateTime;

/**
 * @param <T>
 *            type of the VO object
 * 
 */
public abstract class PakBusDataSourceRT<T extends PakBusDataSourceVO<?>> extends PollingDataSource<T>
		implements DataloggerListener {
	private final Log LOG = LogFactory.getLog(PakBusDataSourceRT.class);
	/**
	 * Event type ids passed to raiseEvent and returnToNormal; each failure kind is raised and
	 * cleared under its own id.
	 */
	public static final int DATA_SOURCE_EXCEPTION_EVENT = 1;
	public static final int POLL_ABORTED_EVENT = 2;
	public static final int PAKBUS_GET_TABLE_DEFS_FAILED_EVENT = 3;
	public static final int PAKBUS_LOGGER_INIT_FAILED_EVENT = 4;
	public static final int PAKBUS_DATA_COLLECT_FAILED_EVENT = 5;
	public static final int PAKBUS_GET_VALUE_FAILED_EVENT = 6;

	protected Network network;

	/**
	 * Runtime loggers keyed by PakBus address, created from the configured dataloggers and kept
	 * across reconfiguration.
	 */
	protected Map<Short, DataloggerRT> loggerMap;

	/**
	 * Realtime points per logger address; an address with no points has no entry, as
	 * removeDataPoint drops emptied lists.
	 */
	protected Map<Short, List<PakBusPointLocatorRT>> realtimePointsMap;
	/**
	 * Historical request groups per logger address, then per table name, so one request per table
	 * serves all its points.
	 */
	protected Map<Short, Map<String, HistoricalRequestGroupRT>> historicalGroupMap;

	/**
	 * Transaction number to the realtime point awaiting that reply; the entry lives from the
	 * request until the value or failure callback.
	 */
	protected Map<Short, PakBusPointLocatorRT> realtimeTransactionMap;

	/**
	 * A task here means the logger's table definitions are still pending, and both doPoll and
	 * forcePointRead skip that logger until recievedTableDefinitions removes it.
	 */
	protected Map<Short, TimeoutTask> loggerTaskMap;

	/**
	 * Data point id to the next record number that point will store; assigned by
	 * setupLatestHistoricalMap, not by the constructor, and saved as persistent data.
	 */
	protected Map<Integer, Long> latestHistoricalRecordMap;
	/**
	 * Points whose position was reset by resetStartingHistoricalRecord after the current request
	 * was built; onRecords then keeps the reset position instead of advancing it.
	 */
	protected Map<Integer, Long> resetHistoricalRecordMap;

	/**
	 * False until configureNetwork finishes; points added before then wait in unconfiguredPoints,
	 * because configuring a historical point needs latestHistoricalRecordMap, which is still null
	 * until configureNetwork loads it.
	 */
	protected volatile boolean configured;
	/**
	 * Polling and table definition requests go ahead only while this is true; this class only
	 * clears it, in initialize and resetNetwork.
	 */
	protected volatile boolean networkActive;

	protected Set<DataPointRT> unconfiguredPoints;

	protected PakBusNetworkPoller networkPoller;
	/**
	 * Guarded by the network's monitor; non-null while a reset thread runs, so only one reset runs
	 * at a time.
	 */
	private Thread networkResetThread;

	public PakBusDataSourceRT(T vo) {
		super(vo);
		setPollingPeriod(vo.getUpdatePeriodType(), vo.getUpdatePeriods(), vo.isQuantize());

		this.loggerMap = new ConcurrentHashMap<Short, DataloggerRT>();
		this.realtimePointsMap = new ConcurrentHashMap<Short, List<PakBusPointLocatorRT>>();
		this.historicalGroupMap = new ConcurrentHashMap<Short, Map<String, HistoricalRequestGroupRT>>();
		this.realtimeTransactionMap = new ConcurrentHashMap<Short, PakBusPointLocatorRT>();
		this.loggerTaskMap = new ConcurrentHashMap<>();
		this.unconfiguredPoints = new ConcurrentHashSet<DataPointRT>();
		// latestHistoricalRecordMap is left null here; configureNetwork loads it from persistent
		// data.
		this.resetHistoricalRecordMap = new ConcurrentHashMap<>();
	}

	@Override
	public void addDataPoint(DataPointRT dataPoint) {
		super.addDataPoint(dataPoint);
		// Before configuration the point is only remembered; configureNetwork configures it once
		// the loggers exist.
		if (!configured) {
			unconfiguredPoints.add(dataPoint);
			return;
		}
		configureDataPoint(dataPoint);
	}

	protected void configureDataPoint(DataPointRT dataPoint) {

		// Links the locator back to its point, since replies are delivered by locator and must
		// update the point.
		PakBusPointLocatorRT plrt = (PakBusPointLocatorRT) dataPoint.getPointLocator();
		plrt.setDataPointRT(dataPoint);
		// The logger address must be among the configured dataloggers, otherwise configuration of
		// this point fails.
		DataloggerRT myLogger = loggerMap.get(plrt.getVo().getLoggerAddress());
		if (myLogger == null)
			throw new ShouldNeverHappenException("Point setup for non-existent logger!");

		switch (plrt.getVo().getCollectorType()) {
		case PakBusPointLocatorVO.REALTIME:
			// Copy-on-write list so doPoll can iterate it while points are added or removed.
			List<PakBusPointLocatorRT> points = realtimePointsMap.computeIfAbsent(plrt.getVo().getLoggerAddress(),
					k -> new CopyOnWriteArrayList<>());
			points.add(plrt);
			break;
		case PakBusPointLocatorVO.HISTORICAL:
			Map<String, HistoricalRequestGroupRT> groups = historicalGroupMap
					.computeIfAbsent(plrt.getVo().getLoggerAddress(), k -> new ConcurrentHashMap<>());
			HistoricalRequestGroupRT myGroup = groups.get(plrt.getVo().getTableName());

			if (myGroup == null) {
				myGroup = new HistoricalRequestGroupRT();
				myGroup.setTableName(plrt.getVo().getTableName());
				myGroup.setLoggerAddress(plrt.getVo().getLoggerAddress());
				groups.put(plrt.getVo().getTableName(), myGroup);
			}

			myGroup.addPoint(plrt);
			// computeIfAbsent keeps a persisted or reset position and uses the configured start
			// only for a point with none.
			latestHistoricalRecordMap.computeIfAbsent(dataPoint.getId(),
					k -> plrt.getVo().getHistoricalRecordStart());
			break;
		}

	}

	@Override
	public void removeDataPoint(DataPointRT dataPoint) {
		super.removeDataPoint(dataPoint);
		// An unconfigured point is only in the pending set, so removing it there is enough.
		if (!configured) {
			unconfiguredPoints.remove(dataPoint);
			return;
		}

		PakBusPointLocatorRT plrt = (PakBusPointLocatorRT) dataPoint.getPointLocator();
		DataloggerRT myLogger = loggerMap.get(plrt.getVo().getLoggerAddress());
		if (myLogger == null)
			throw new ShouldNeverHappenException("Point setup for non-existent logger!");

		switch (plrt.getVo().getCollectorType()) {
		case PakBusPointLocatorVO.REALTIME:
			// Returning null from computeIfPresent drops the address key once its last realtime
			// point is gone, so later lookups see no entry.
			realtimePointsMap.computeIfPresent(plrt.getVo().getLoggerAddress(), (k, v) -> {
				if (v != null) {
					v.remove(plrt);
					if (v.size() == 0) {
						return null;
					} else {
						return v;
					}
				} else {
					return v;
				}
			});
			break;
		case PakBusPointLocatorVO.HISTORICAL:
			// An emptied table group is removed, and the address key goes when no group is left.
			historicalGroupMap.computeIfPresent(plrt.getVo().getLoggerAddress(), (k, v) -> {
				if (v == null)
					return v;
				HistoricalRequestGroupRT groupRT = v.get(plrt.getVo().getTableName());
				if (groupRT != null) {
					groupRT.removePoint(plrt);
					if (groupRT.getPoints().size() == 0) {
						v.remove(plrt.getVo().getTableName());
					}
				}
				if (v.size() == 0)
					return null;
				else
					return v;
			});
			break;
		}

	}

	public void initialize() {
		try {
			// A new network is built on each call, so counters from getCommsAttempts and the
			// others start again.
			network = new Network(vo.getNodeAddress(), null, null);
			configured = false;
			networkActive = false;
			// If this throws, configured stays false and doPoll calls configureNetwork again on
			// its next run.
			configureNetwork();

			networkPoller = new PakBusNetworkPoller(this,
					Common.getMillis(vo.getNetworkPollPeriodType(), vo.getNetworkPollPeriods()));
			networkPoller.beginPolling();

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			raiseDataSourceEvent(e);
		}
	}

	public void configureNetwork() throws Exception {

		// Load latest historical record store
		setupLatestHistoricalMap();
		// Cleared first, so loggers already initialized in an earlier pass get no task and are
		// polled at once.
		loggerTaskMap.clear();
		for (DataloggerConfiguration cfg : vo.getDataloggers()) {

			// computeIfAbsent reuses an existing logger, and the synchronized block keeps two
			// callers from initializing the same logger.
			DataloggerRT myLogger = loggerMap.computeIfAbsent(cfg.getAddress(), k -> new DataloggerRT(cfg, network));

			synchronized (myLogger) {
				if (!myLogger.isInitialized()) {

					try {
						myLogger.addListener(this);
						myLogger.initialize();
						// A zero delay requests table definitions at once. The task entry blocks
						// polling of this logger until they are received; it is stored as the task
						// is made, so that the task's retry finds it.
						loggerTaskMap.compute(cfg.getAddress(), (address, task) -> new TimeoutTask(0,
								new TableDefinitionRequestTimeoutClient(myLogger)));
					} catch (Exception e) {
						LOG.error(e.getMessage(), e);
						// A logger that fails here gets no task and stays uninitialized, so doPoll
						// skips it.
						raiseLoggerInitializationFailedEvent(cfg.getAddress(), e);
					}

				}
			}

		}
		
		//Mark that we have done all the setup
		configured = true;

		//Handle the points that were not yet configured
		for (DataPointRT rt : unconfiguredPoints) {
			// Can throw ShouldNeverHappenException for a point whose logger address was not
			// configured, which leaves the remaining points pending.
			configureDataPoint(rt);
		}
		unconfiguredPoints.clear();
	}

	abstract protected void setNetworkStreamsImpl(Network network) throws Exception;

	abstract protected void shutdownNetwork() throws Exception;

	/**
	 * Locks the polling for point changes and fires it
	 */
	protected void doPollNoSync(final long time) {
		// The read lock keeps the point lists stable during a poll; resetNetwork takes the write
		// lock.
		pointListChangeLock.readLock().lock();
		try {
			try {
				doPoll(time);
			} finally {
				pointListChangeLock.readLock().unlock();
			}
		} catch (ResetNetworkException e) {
			// The reset is requested only after the read lock is released, and it runs on its own
			// thread, so this caller never waits on the write lock.
			doResetNetwork();
		}

	}

	/**
	 * Actually poll the jobs
	 * 
	 * @param time
	 */
	protected void doPoll(long time) {

		try {

			// Covers an initialize that failed before configuration ended.
			if (!configured) {
				configureNetwork();
			}

			if (!networkActive) {
				return;
			}

			Iterator<Short> it = loggerMap.keySet().iterator();
			while (it.hasNext()) {
				Short address = it.next();

				TimeoutTask task = loggerTaskMap.get(address);
				// A pending table definition task means this logger's definitions have not
				// arrived, so it is not polled.
				if (task == null) {
					DataloggerRT rt = loggerMap.get(address);
					if (rt.isInitialized()) {
						List<PakBusPointLocatorRT> points = realtimePointsMap.get(address);
						if (points != null) {
							for (PakBusPointLocatorRT point : points) {
								// A point stays not ready while its request is in flight, so at
								// most one request per point is outstanding.
								if (point.isReady()) {
									try {
										short length;
										if (point.getVo().getDataTypeId() == DataTypes.ALPHANUMERIC) {
											length = point.getVo().getStringLength();
										} else {
											// Values are read from the start of the column, so the
											// count is the index plus one; array index 2 asks for
											// 3 values.
											length = (short) (point.getVo().getArrayIndex() + 1);
										}

										short tranNo = rt.requestValue(point.getVo().getTableName(), point.getVo().getColumnName(), length, point.getVo().getDataTypeId());
										// Reached only if the request did not throw; after a
										// failure the point stays ready and is tried again on the
										// next poll.
										point.setReady(false);
										realtimeTransactionMap.put(tranNo, point);
									} catch (Exception e) {
										LOG.error(e.getMessage(), e);
										raiseGetValueFailedEvent(address, point.getDataPointRT().getVO().getXid(), point.getVo().getTableName(), point.getVo().getColumnName(), getExceptionMessage(e));
										point.getDataPointRT().setAttribute("UNRELIABLE", true);
									}
								}
							}
						}

						// Historical Requests
						Map<String, HistoricalRequestGroupRT> historicalGroups = historicalGroupMap.get(address);
						if (historicalGroups != null) {
							Iterator<String> historicalIterator = historicalGroups.keySet().iterator();
							while (historicalIterator.hasNext()) {
								HistoricalRequestGroupRT group = historicalGroups.get(historicalIterator.next());
								// A group with no points has no position to start from, so it is
								// skipped.
								if (group.isReady() && group.getPoints().size() > 0) {
									try {
										rt.requestRecordToNewestData(group.getTableName(), getOldestRequestNumber(group));
										group.setReady(false);
									} catch (Exception e) {
										LOG.error(e.getMessage(), e);
										raiseDataCollectionFailedEvent(address, group.getTableName(), getExceptionMessage(e));
										for (PakBusPointLocatorRT point : group.getPoints()) {
											point.getDataPointRT().setAttribute("UNRELIABLE", true);
										}
									}
								}

							}

						}

					}
				}
			}
			// Reached only after a full pass over every logger without an exception escaping.
			returnToNormal(DATA_SOURCE_EXCEPTION_EVENT, time);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			raiseDataSourceEvent(e);
			// Any escaping exception, including a failed configureNetwork, leads to a network
			// reset through doPollNoSync.
			throw new ResetNetworkException();
		}

	}

	private void resetNetwork() {
		// Mark the network inactive, cancel logger tasks and reset all point and group ready flags
		pointListChangeLock.writeLock().lock();
		try {
			networkActive = false;

			Iterator<Short> it = loggerMap.keySet().iterator();
			while (it.hasNext()) {
				Short address = it.next();

				// The logger stays blocked until its table definitions arrive, so they are
				// asked for again once the network is back.
				retryTableDefinitions(loggerMap.get(address));

				List<PakBusPointLocatorRT> points = realtimePointsMap.get(address);
				if (points != null) {
					for (PakBusPointLocatorRT point : points) {
						// Replies to requests sent before the reset may never come, so all points
						// and groups are re-armed to be requested again.
						point.setReady(true);
					}
				}

				// Historical Requests
				Map<String, HistoricalRequestGroupRT> historicalGroups = historicalGroupMap.get(address);
				if (historicalGroups != null) {
					Iterator<String> historicalIterator = historicalGroups.keySet().iterator();
					while (historicalIterator.hasNext()) {
						HistoricalRequestGroupRT group = historicalGroups.get(historicalIterator.next());
						group.setReady(true);
					}

				}

			}

			// Every point is flagged until a fresh value or record clears the flag.
			for (DataPointRT rt : dataPoints) {
				rt.setAttribute("UNRELIABLE", true);
			}
		} finally {
			pointListChangeLock.writeLock().unlock();
		}

	}

	public void doResetNetwork() {
		synchronized (network) {
			// A reset already under way absorbs this request, which is dropped.
			if (networkResetThread != null) {
				return;
			}

			networkResetThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						resetNetwork();
					} finally {
						synchronized (network) {
							// Cleared under the same monitor so the next reset request can start a
							// new thread.
							networkResetThread = null;
						}
					}
				}
			});

			networkResetThread.start();
		}
	}

	@Override
	public void terminate() {
		try {
			// The poller is stopped first so no poll starts while the network is shut down.
			networkPoller.terminate();
			// No table definition task is left to retry.
			for (Short address : loggerTaskMap.keySet()) {
				// Removing each entry before cancelling means a retry that still fires finds no
				// task and schedules none.
				TimeoutTask task = loggerTaskMap.remove(address);
				if (task != null)
					task.cancel();
			}
			shutdownNetwork();

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			raiseDataSourceEvent(e);
		}
		
		// Runs even when shutdown failed, so the base data source always terminates.
		super.terminate();
	}

	//Wait for termination after it was requested
	@Override
	public void joinTermination() {
		super.joinTermination();
		// Waits for the base polling to end, then for the network poller.
		networkPoller.joinTermination();
	}
	
	public void forcePointRead(DataPointRT dataPoint) {
		// Before configuration the locator has no point and the maps are empty, so nothing is
		// read.
		if (!configured) {
			return;
		}
		
		PakBusPointLocatorRT plrt = (PakBusPointLocatorRT) dataPoint.getPointLocator();
		DataloggerRT rt = loggerMap.get(plrt.getVo().getLoggerAddress());
		if (rt == null) {
			dataPoint.setAttribute("UNRELIABLE", true);
			throw new ShouldNeverHappenException("No logger for address: " + plrt.getVo().getLoggerAddress());
		}

		TimeoutTask task = loggerTaskMap.get(plrt.getVo().getLoggerAddress());
		// Table definitions still pending; the point is flagged rather than read.
		if (task != null) {
			dataPoint.setAttribute("UNRELIABLE", true);
			return;
		}

		if (rt.isInitialized()) {

			switch (plrt.getVo().getCollectorType()) {
			case PakBusPointLocatorVO.REALTIME:
				List<PakBusPointLocatorRT> points = realtimePointsMap.get(plrt.getVo().getLoggerAddress());
				if (points != null) {
					for (PakBusPointLocatorRT point : points) {
						// Points are matched by data point id; the loop stops at the first match
						// whether or not a request was sent.
						if (point.getDataPointRT().getId() == dataPoint.getId()) {
							if (point.isReady()) {
								try {
									short length;
									if (point.getVo().getDataTypeId() == DataTypes.ALPHANUMERIC) {
										length = point.getVo().getStringLength();
									} else {
										length = (short) (point.getVo().getArrayIndex() + 1);
									}

									short tranNo = rt.requestValue(point.getVo().getTableName(), point.getVo().getColumnName(), length, point.getVo().getDataTypeId());
									point.setReady(false);

									realtimeTransactionMap.put(tranNo, point);
								} catch (Exception e) {
									LOG.error(e.getMessage(), e);
									raiseGetValueFailedEvent(plrt.getVo().getLoggerAddress(), point.getDataPointRT().getVO().getXid(), point.getVo().getTableName(), point.getVo().getColumnName(), getExceptionMessage(e));
									dataPoint.setAttribute("UNRELIABLE", true);
								}
							}
							break;
						}
					}
				}
				break;
			case PakBusPointLocatorVO.HISTORICAL:
				// Historical Requests
				Map<String, HistoricalRequestGroupRT> historicalGroups = historicalGroupMap.get(plrt.getVo().getLoggerAddress());
				if (historicalGroups != null) {
					HistoricalRequestGroupRT group = historicalGroups.get(plrt.getVo().getTableName());
					// A group already waiting for records is not requested again; its reply will
					// update this point too.
					if (group != null && group.isReady()) {
						try {
							rt.requestRecordToNewestData(group.getTableName(), getOldestRequestNumber(group));
							group.setReady(false);
						} catch (Exception e) {
							LOG.error(e.getMessage(), e);
							raiseDataCollectionFailedEvent(plrt.getVo().getLoggerAddress(), group.getTableName(), getExceptionMessage(e));
							dataPoint.setAttribute("UNRELIABLE", true);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Writes to points are ignored.
	 */
	public void setPointValueImpl(DataPointRT dataPoint, PointValueTime valueTime, SetPointSource source) {
		// Do nothing

	}

	@Override
	public void recievedTableDefinitions(short address, List<PakBusLoggerTable> tables) {
		DataloggerRT myLogger = loggerMap.get(address);

		if (myLogger == null)
			return;

		// Remove the task
		loggerTaskMap.remove(address);
		returnToNormal(PAKBUS_GET_TABLE_DEFS_FAILED_EVENT, System.currentTimeMillis());

		return;

	}

	@Override
	public void recievedTableDefinitionsFailed(short address, int errorCode, TranslatableMessage reason) {
		DataloggerRT myLogger = loggerMap.get(address);

		if (myLogger == null)
			return;

		raiseGetTableDefinitionFailedEvent(address, reason);

		// Retries after the logger's configured delay, whatever the error code.
		retryTableDefinitions(myLogger);

		switch (errorCode) {
		// For these codes the network is reset as well; with other codes only the retry runs.
		case 1:
		case 2:
		case 5:
		case 8:
			// Reset the network
			doResetNetwork();
			break;
		default:
			// Allow the resend to fire
			break;
		}

	}

	@Override
	public void recievedDataloggerTime(short transactionNumber, short address, DateTime dataloggerTime, DateTime recievedTime) {
		// Do nothing

	}

	@Override
	public void dataloggerTimeRequestFailed(short transactionNumber, short address, int outcome) {
		// Do nothing

	}

	@Override
	public void onRecieveValueComplete(short transactionNumber, short address, String tableName, String columnName, List<ValueBase> value, long timestamp, long recordNumber) {
		// A transaction not in the map is not a realtime request of this data source, or was
		// already finished, and is ignored.
		PakBusPointLocatorRT rt = realtimeTransactionMap.get(transactionNumber);
		if (rt == null)
			return;

		try {
			// The finally block always drops the transaction and re-arms the point, even if
			// the reply has no values or coercion or the update throws.
			if (value == null || value.size() == 0)
				return;

			// The reply holds the values from the start of the column, so the point's array index
			// selects its own value.
			DataValue dv = DataloggerRT.coerceValueBase(value.get(rt.getVo().getArrayIndex()), rt.getVo().getDataTypeId());
			rt.getDataPointRT().updatePointValue(new PointValueTime(dv, timestamp));
			returnToNormal(PAKBUS_GET_VALUE_FAILED_EVENT, timestamp);
			rt.getDataPointRT().setAttribute("UNRELIABLE", false);
		} finally {
			realtimeTransactionMap.remove(transactionNumber);
			rt.setReady(true);
		}

	}

	@Override
	public void programStatsComplete(short transactionNumber, boolean success, short address, String programName, String compileResult) {

	}

	@Override
	public void recievedFileFragment(short transactionNumber, short address, byte[] fragment) {

	}

	@Override
	public void recievedFileComplete(short transactionNumber, boolean success, short address) {

	}

	@Override
	public void recievedFileList(short transactionNumber, boolean success, short address, List<FileInfo> files) {

	}

	@Override
	public void sendFileProgress(short transactionNumber, short address, int bytesToSend, int bytesSent) {

	}

	@Override
	public void sendFileComplete(short transactionNumber, boolean success, short address) {

	}

	@Override
	public void fileControlComplete(short transactionNumber, boolean success, short address, int delay) {

	}

	@Override
	public void setDataloggerTime(short transactionNumber, short address) {

	}

	public int getCommsAttempts() {
		if (network != null)
			return network.get_comms_attempts();
		return 0;
	}

	public int getCommsRetries() {
		if (network != null)
			return network.get_comms_retries();
		return 0;
	}

	public int getCommsFailures() {
		if (network != null)
			return network.get_comms_failures();
		return 0;
	}

	/**
	 * Fires table definition requests for one logger and reschedules itself until a request can be
	 * sent.
	 */
	class TableDefinitionRequestTimeoutClient extends TimeoutClient {
		private DataloggerRT rt;

		public TableDefinitionRequestTimeoutClient(DataloggerRT rt) {
			this.rt = rt;
		}

		/**
		 * Runs when its task fires; while the network is inactive or the request throws, it
		 * schedules another try.
		 */
		public void scheduleTimeout(long fireTime) {
			try {
				if (networkActive) {
					rt.requestTableDefinitions(true);
				} else {
					retry();
				}
			} catch (Exception e) {
				LOG.warn(e.getMessage(), e);
				retry();
			}

		}

		private void retry() {
			// Retries after the logger's retry delay until the network is active and the request
			// does not throw.
			retryTableDefinitions(rt);
		}

		public String getThreadName() {
			return "PakBus Table Definition Request Retry Timer";
		}

	}

	/**
	 * Replaces the logger's table definition task, cancelled, with a request after its retry delay,
	 * so that each logger has one retry loop. A logger with no task (its definitions received or
	 * the data source stopped) gets none.
	 */
	private void retryTableDefinitions(DataloggerRT logger) {
		// The old task is cancelled inside the map update, so a task that already fired cannot
		// leave a second loop running.
		loggerTaskMap.computeIfPresent(logger.getAddress(), (address, task) -> {
			task.cancel();
			return new TimeoutTask(logger.getConfiguration().getTableRequestRetryDelay(),
					new TableDefinitionRequestTimeoutClient(logger));
		});
	}

	public void setLatestHistoricalRecord(Integer dataPointId, Long recordStart) {
		// Overwrites the stored position without marking a reset, so an onRecords in flight may
		// still advance it.
		latestHistoricalRecordMap.put(dataPointId, recordStart);
	}

	public void raiseDataSourceEvent(Exception e) {
		this.raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, System.currentTimeMillis(), true, getExceptionMessage(e));
	}

	public void raiseGetTableDefinitionFailedEvent(short address, TranslatableMessage reason) {
		// The raise helpers use the current time and pass true to raiseEvent; each uses its own
		// event id and message key.
		this.raiseEvent(PAKBUS_GET_TABLE_DEFS_FAILED_EVENT, System.currentTimeMillis(), true, new TranslatableMessage("pakbus.event.getTableDefinitionsFailed", address, reason));
	}

	public void raiseDataCollectionFailedEvent(short address, String tableName, TranslatableMessage reason) {
		this.raiseEvent(PAKBUS_DATA_COLLECT_FAILED_EVENT, System.currentTimeMillis(), true, new TranslatableMessage("pakbus.event.dataCollectFailed", address, tableName, reason));
	}

	public void raiseLoggerInitializationFailedEvent(short address, Exception e) {
		this.raiseEvent(PAKBUS_LOGGER_INIT_FAILED_EVENT, System.currentTimeMillis(), true, new TranslatableMessage("pakbus.event.loggerInitFailed", address, e.getMessage()));
	}

	public void raiseGetValueFailedEvent(short address, String pointXid, String table, String column, TranslatableMessage reason) {
		this.raiseEvent(PAKBUS_GET_VALUE_FAILED_EVENT, System.currentTimeMillis(), true, new TranslatableMessage("pakbus.event.getValueFailed", pointXid, address, column, table, reason));
	}

	@Override
	public void onRecords(short transactionNo, short address, String tableName, Map<String, List<PakBusLoggerColumnData>> valueMap) {
		// Records for a logger or table with no group are dropped.
		Map<String, HistoricalRequestGroupRT> groupsForLogger = historicalGroupMap.get(address);
		if (groupsForLogger == null)
			return;
		HistoricalRequestGroupRT rt = groupsForLogger.get(tableName);
		if (rt == null)
			return;

		// The group's read lock keeps its point list fixed while records are stored.
		rt.lockPointListReadLock();
		try {
			for (PakBusPointLocatorRT plrt : rt.getPoints()) {
				List<PakBusLoggerColumnData> data = valueMap.get(plrt.getVo().getColumnName());
				if (data != null) {
					DataPointRT dprt = plrt.getDataPointRT();
					// The request starts at the group's oldest position; a point stores only the
					// records from its own position on.
					long position = latestHistoricalRecordMap.get(dprt.getId());
					for (PakBusLoggerColumnData d : data) {
						if (d.getRecordNumber() < position)
							continue;
						PointValueTime pvt = new PointValueTime(d.getValue(plrt.getVo().getArrayIndex(), plrt.getVo().getDataTypeId()), d.getTimestamp());
						dprt.updatePointValue(pvt);
					}
					if (resetHistoricalRecordMap.get(dprt.getId()) == null) {
						// The last element is taken as the newest record; max keeps the position
						// from going back when every record was older.
						latestHistoricalRecordMap.put(dprt.getId(), Math.max(position, data.get(data.size() - 1).getRecordNumber() + 1L));
					} else {
						// An entry here means a reset came after this request was built, so the
						// reset position is kept and the mark is dropped.
						resetHistoricalRecordMap.remove(dprt.getId());
					}
					dprt.setAttribute("UNRELIABLE", false);
				}
			}
		} finally {
			rt.unlockPointListReadLock();
		}

	}

	/**
	 * Returns the smallest stored position among the group's points, so one request covers every
	 * point; positions 120, 80 and 95 give 80.
	 */
	private long getOldestRequestNumber(HistoricalRequestGroupRT group) {
		group.lockPointListReadLock();
		try {

			// Get the oldest request number

			// Start with the last point
			long oldestRecordNumber = latestHistoricalRecordMap
					.get(group.getPoints().get(group.getPoints().size() - 1).getDataPointRT().getId());
			long tempRecordNumber = 0;
			for (PakBusPointLocatorRT rt : group.getPoints()) {
				tempRecordNumber = latestHistoricalRecordMap.get(rt.getDataPointRT().getId());
				if (tempRecordNumber < oldestRecordNumber) {
					oldestRecordNumber = tempRecordNumber;
				}
				// The request now starts at or below any reset position, so pending reset marks
				// are cleared.
				resetHistoricalRecordMap.remove(rt.getDataPointRT().getId());
			}
			return oldestRecordNumber;

		} finally {
			group.unlockPointListReadLock();
		}
	}

	/**
	 * Unchecked, so doPoll can pass a failure out to doPollNoSync, which resets the network.
	 */
	private static class ResetNetworkException extends RuntimeException {

	}

	@Override
	public void onRecieveDataComplete(short transactionNo, short address, String tableName) {
		Map<String, HistoricalRequestGroupRT> groupsForLogger = historicalGroupMap.get(address);
		if (groupsForLogger == null)
			return;
		HistoricalRequestGroupRT rt = groupsForLogger.get(tableName);
		if (rt == null)
			return;

		// Positions advanced by onRecords are saved once the table's data is complete.
		setPersistentData(latestHistoricalRecordMap);
		returnToNormal(PAKBUS_DATA_COLLECT_FAILED_EVENT, System.currentTimeMillis());
		// Re-arming the group allows its next request.
		rt.setReady(true);
	}

	@Override
	public void onRecieveDataFailed(short transactionNumber, short address, String tableName, int errorCode, TranslatableMessage reason) {
		Map<String, HistoricalRequestGroupRT> groupsForLogger = historicalGroupMap.get(address);
		if (groupsForLogger == null)
			return;
		HistoricalRequestGroupRT rt = groupsForLogger.get(tableName);
		if (rt == null)
			return;

		switch (errorCode) {
		// These codes also reset the network; the event is raised and the group re-armed for any
		// code.
		case -1:
		case 1:
		case 2:
		case 5:
			// Reset the network
			doResetNetwork();
			break;
		default:
			break;
		}

		raiseDataCollectionFailedEvent(address, rt.getTableName(), reason);
		// Every point of the failed table is marked unreliable, and the group is re-armed for the
		// next poll.
		for (PakBusPointLocatorRT point : rt.getPoints()) {
			point.getDataPointRT().setAttribute("UNRELIABLE", true);
		}
		rt.setReady(true);

	}

	@Override
	public void onRecieveValueFailed(short transactionNumber, short address, int errorCode, TranslatableMessage reason) {
		PakBusPointLocatorRT rt = realtimeTransactionMap.get(transactionNumber);
		if (rt == null)
			return;

		// The finally block frees the transaction and re-arms the point for any error code.
		try {
			switch (errorCode) {
			// Codes 2, 3 and 4 reset the network; others leave the point to be requested again on
			// the next poll.
			case 2:
			case 3:
			case 4:
				doResetNetwork();
				break;
			default:
				// Allow the resend to fire
				break;
			}
			raiseGetValueFailedEvent(address, rt.getDataPointRT().getVO().getXid(), rt.getVo().getTableName(), rt.getVo().getColumnName(), reason);
			rt.getDataPointRT().setAttribute("UNRELIABLE", true);
		} finally {
			realtimeTransactionMap.remove(transactionNumber);
			rt.setReady(true);
		}

	}

	private void setupLatestHistoricalMap() {
		// Unchecked cast of the persisted object, which setPersistentData stores as this same map;
		// with none stored, a new map is used.
		this.latestHistoricalRecordMap = (Map<Integer, Long>) getPersistentData();
		// Init map or use persisted map if exists
		if (this.latestHistoricalRecordMap == null)
			this.latestHistoricalRecordMap = new ConcurrentHashMap<Integer, Long>();
	}

	public void resetStartingHistoricalRecord(int dataPointId, long recordNumber) {
		// The stored position is set and marked as reset, so an onRecords already in flight keeps
		// it and does not advance it; the map is then saved.
		this.latestHistoricalRecordMap.put(dataPointId, recordNumber);
		resetHistoricalRecordMap.put(dataPointId, recordNumber);
		setPersistentData(this.latestHistoricalRecordMap);
	}

	public long getStartingHistoricalRecord(int dataPointId) {
		// A point with no stored position reports 0.
		Long recordId = this.latestHistoricalRecordMap.get(dataPointId);
		if (recordId == null)
			return 0;
		return recordId;
	}

}

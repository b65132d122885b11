/*
 * Polls a Haystack server for the current values of its data points and writes point sets back as
 * history items. Each poll opens the client if needed, subscribes every point to a watch on first
 * use or after the point list changes, then polls that watch and turns each returned row's curVal
 * into a point value via coerce. The client, watch and the ref-to-point map are shared state: any
 * poll failure drops the client and closes the watch, so the next poll rebuilds both. Points stay
 * marked UNRELIABLE until a row for them is saved.
 */
package com.tallaren.mango.haystack.rt;

import com.tallaren.mango.haystack.vo.HaystackDataSourceVO;
import com.tallaren.mango.haystack.vo.HaystackPointLocatorVO;
import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;
import com.serotonin.m2m2.rt.dataSource.PollingDataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.projecthaystack.HBool;
import org.projecthaystack.HDateTime;
import org.projecthaystack.HDict;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HRow;
import org.projecthaystack.HStr;
import org.projecthaystack.HVal;
import org.projecthaystack.HWatch;
import org.projecthaystack.UnknownNameException;
import org.projecthaystack.client.HClient;

public class HaystackDataSourceRT extends PollingDataSource<HaystackDataSourceVO> {

	private final Log LOG = LogFactory.getLog(HaystackDataSourceRT.class);

	/**
	 * Event type ids passed to raiseEvent and returnToNormal: 1 for connection or watch failures,
	 * 2 for a set that could not reach the server, 3 for a single point's bad row or value.
	 */
	public static final int DATA_SOURCE_EXCEPTION_EVENT = 1;
	public static final int SET_POINT_FAILURE_EVENT = 2;
	public static final int POINT_READ_ERROR_EVENT = 3;

	private HClient client;
	private HWatch watch;
	// Maps the watched refs to their data points
	private final Map<HRef, DataPointRT> pointMap;
	// Whether the data source exception event is currently active
	private final AtomicBoolean dsEventActive;

	/**
	 * Constructor
	 * 
	 * @param vo
	 */
	public HaystackDataSourceRT(HaystackDataSourceVO vo) {
		super(vo);
		setPollingPeriod(vo.getUpdatePeriodType(), vo.getUpdatePeriods(), vo.isQuantize());
		// Rebuilt by initializeWatch so rows from pollChanges can be matched back to their point
		// by id.
		this.pointMap = new ConcurrentHashMap<HRef, DataPointRT>();
		// Lets doPoll call returnToNormal only once, on the first good poll after a failure.
		this.dsEventActive = new AtomicBoolean();
	}

	@Override
	public void setPointValueImpl(DataPointRT dataPoint, PointValueTime valueTime, SetPointSource source) {
		// Read into a local so the rest of the method keeps one client even if a poll clears the
		// field meanwhile.
		HClient client = this.client;
		if (client == null) {
			try {
				client = initializeClient();
			} catch (Exception e) {
				// Use DS persistent exception event
				TranslatableMessage msg = new TranslatableMessage("common.default", e.getMessage());
				raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), true, msg);
				// Use separate message for data point specific event
				TranslatableMessage msg2 = new TranslatableMessage("event.ds.haystack.setPointFail",
						dataPoint.getVO().getExtendedName(), e.getMessage());
				// The data source event is raised with true and the point-specific one with false.
				raiseEvent(SET_POINT_FAILURE_EVENT, Common.timer.currentTimeMillis(), false, msg2);
				LOG.debug("Error while initializing data source", e);
				dsEventActive.set(true);
				dataPoint.setAttribute("UNRELIABLE", true);
				return;
			}
		}
		// Convert our point value time to a history item
		HHisItem[] items = new HHisItem[1];
		HDateTime ts = HDateTime.make(valueTime.getTime());
		HVal val = null;
		switch (dataPoint.getDataTypeId()) {
		case DataTypes.BINARY:
			val = HBool.make(valueTime.getBooleanValue());
			break;
		case DataTypes.MULTISTATE:
			val = HNum.make(valueTime.getIntegerValue());
			break;
		case DataTypes.NUMERIC:
			val = HNum.make(valueTime.getDoubleValue());
			break;
		case DataTypes.ALPHANUMERIC:
			val = HStr.make(valueTime.getStringValue());
			break;
		default:
			throw new ShouldNeverHappenException("Unsupported data type " + dataPoint.getDataTypeId());
		}
		items[0] = HHisItem.make(ts, val);
		client.hisWrite(HRef.make(((HaystackPointLocatorVO) dataPoint.getVO().getPointLocator()).getId()), items);
	}

	@Override
	public void initialize() {
		// Do nothing
	}

	/**
	 * Stores the new client in the field before returning it, and clears any active data source
	 * exception event, so a later poll or set reuses this connection.
	 */
	private HClient initializeClient() throws Exception {
		HClient opened = HClient.open(vo.getUri(), vo.getUsername(), vo.getPassword(), vo.getConnectTimeout(),
				vo.getReadTimeout());
		client = opened;
		dsEventActive.set(false);
		returnToNormal(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis());
		return opened;
	}

	/**
	 * Open a watch and subscribe all data points to it
	 * 
	 * @throws Exception
	 */
	private HGrid initializeWatch() throws Exception {
		// Cleared first so refs of removed points can't match rows from the new watch.
		pointMap.clear();
		// The watch lease is ten update periods, e.g. a 5 second period gives 5000 * 10 = 50000
		// ms, so a few missed polls don't let the server expire it.
		watch = client.watchOpen("HIS_WATCH_" + this.vo.getXid(),
				HNum.make(Common.getMillis(vo.getUpdatePeriodType(), vo.getUpdatePeriods()) * 10, "ms"));
		HRef[] ids = new HRef[this.dataPoints.size()];
		int i = 0;
		for (DataPointRT dataPoint : this.dataPoints) {
			HaystackPointLocatorRT rt = (HaystackPointLocatorRT) dataPoint.getPointLocator();
			ids[i] = HRef.make(rt.getVo().getId());
			pointMap.put(ids[i], dataPoint);
			i++;
		}
		// Reset here so doPoll only closes and reopens the watch again after a later point list
		// change.
		this.pointListChanged = false;

		// The subscribe response already holds current values and is saved by doPoll like a
		// pollChanges result.
		return watch.sub(ids);
	}

	@Override
	public void addDataPoint(DataPointRT dataPoint) {
		super.addDataPoint(dataPoint);
		// Mark all points as unreliable until a read completes
		dataPoint.setAttribute("UNRELIABLE", true);
	}

	@Override
	protected void doPoll(long time) {
		// With no points there is nothing to subscribe, so no connection is attempted.
		if (this.dataPoints.size() == 0)
			return;

		if (client == null) {
			try {
				initializeClient();
			} catch (Exception e) {
				// Use DS persistent exception event
				TranslatableMessage msg = new TranslatableMessage("common.default", e.getMessage());
				raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), true, msg);
				LOG.debug("Error while initializing data source", e);
				dsEventActive.set(true);
				for (DataPointRT dprt : dataPoints) {
					dprt.setAttribute("UNRELIABLE", true);
				}
				return;
			}
		}

		// Read the data
		try {
			// Closing makes isOpen false below, so initializeWatch resubscribes with the new point
			// list in this same poll.
			if (this.pointListChanged && watch != null) {
				// Close the old watch so a new one is opened for the changed point list
				watch.close();
			}
			HGrid grid = null;
			if (watch != null && watch.isOpen())
				grid = watch.pollChanges();
			else
				grid = initializeWatch();
			// Check for an error in the grid
			if (grid.isErr()) {
				// Closed so the next poll opens a fresh watch instead of polling the failed one.
				watch.close();
				raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), true,
						new TranslatableMessage("event.ds.haystack.watchError", grid.meta().dis()));
				dsEventActive.set(true);
				for (DataPointRT dprt : dataPoints) {
					dprt.setAttribute("UNRELIABLE", true);
				}
				return;
			}
			// Parse response
			saveValues(time, grid);
		} catch (Exception e) {
			TranslatableMessage msg = new TranslatableMessage("common.default", e.getMessage());
			raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), true, msg);
			// Dropping the client forces doPoll to reconnect next time, and closing the watch
			// forces a resubscribe.
			client = null;
			if (watch != null)
				watch.close();
			dsEventActive.set(true);
			for (DataPointRT dprt : dataPoints) {
				dprt.setAttribute("UNRELIABLE", true);
			}
			return;
		}

		if (dsEventActive.get()) {
			dsEventActive.set(false);
			returnToNormal(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis());
		}

	}

	// Constants for column access in grid
	private final String ID = "id";
	private final String CUR_STATUS = "curStatus";
	private final String CUR_VAL = "curVal";
	private final String OK = "ok";

	/**
	 * Save the values returned in grid
	 * 
	 * @param time
	 * @param grid
	 */
	private void saveValues(long time, HGrid grid) {
		// Nothing to save for an empty grid
		if (grid.isEmpty())
			return;

		// Rows without an id are skipped; a curStatus other than ok, compared case-insensitively,
		// marks the point unreliable and leaves its last value in place.
		for (int i = 0; i < grid.numRows(); i++) {
			DataPointRT rt = null;
			HRow row = null;
			try {
				row = grid.row(i);
				HRef id = (HRef) row.get(ID);
				if (id == null)
					continue;
				// Get the data point
				rt = pointMap.get(id);
				String status = row.has(CUR_STATUS) ? row.getStr(CUR_STATUS) : null;
				if (status != null && !status.toLowerCase().equals(OK)) {
					rt.setAttribute("UNRELIABLE", true);
					continue;
				}
				// The checked get throws UnknownNameException when curVal is missing, handled by
				// the catch below.
				HVal val = row.get(CUR_VAL, true);
				DataValue value = null;
				try {
					value = coerce(rt.getDataTypeId(), val);
				} catch (Exception e) {
					raiseEvent(POINT_READ_ERROR_EVENT, time, false, new TranslatableMessage(
							"event.ds.haystack.valueCoercionError", rt.getVO().getExtendedName(), e.getMessage()));
					rt.setAttribute("UNRELIABLE", true);
					continue;
				}
				if (value != null) {
					rt.updatePointValue(new PointValueTime(value, time));
					// Only a stored value clears UNRELIABLE, which addDataPoint and every failure
					// path set.
					rt.setAttribute("UNRELIABLE", false);
				} else {
					raiseEvent(POINT_READ_ERROR_EVENT, time, false, new TranslatableMessage(
							"event.ds.haystack.valueCoercionError", rt.getVO().getExtendedName(),
							new TranslatableMessage("event.ds.haystack.valueNotCoercible")));
					rt.setAttribute("UNRELIABLE", true);
				}
			} catch (UnknownNameException e) {
				// The event says as much as is known: the point's name if its ref matched, else
				// the row as JSON, else only a log entry.
				if (rt != null) {
					rt.setAttribute("UNRELIABLE", true);
					raiseEvent(POINT_READ_ERROR_EVENT, time, false, new TranslatableMessage(
							"event.ds.haystack.unknownNamePoint", e.getMessage(), rt.getVO().getExtendedName()));
				} else if (row != null) {
					raiseEvent(POINT_READ_ERROR_EVENT, time, false,
							new TranslatableMessage("event.ds.haystack.unknownNameRow", e.getMessage(), row.toJson()));
				} else {
					LOG.error(e.getMessage(), e);
					raiseEvent(POINT_READ_ERROR_EVENT, time, false, new TranslatableMessage(
							"event.ds.haystack.unknownNamePoint", e.getMessage(), "unknown"));
				}
				continue;
			}
		}
	}

	/**
	 * Convert an HVal into a DataValue object
	 * 
	 * @param dataTypeId
	 * @param val
	 * @return the converted value, or null if it can't be converted
	 * @throws Exception
	 */
	public static DataValue coerce(int dataTypeId, HVal val) throws Exception {
		// Returns null when the data type is not one of the four handled or the value is not an
		// HNum, HStr or HBool; a string that does not parse throws NumberFormatException.
		DataValue value = null;
		switch (dataTypeId) {
		case (DataTypes.BINARY):
			if (val instanceof HNum) {
				// Only exactly 1 is true, so 2.0 becomes false; for HStr only the exact text
				// "true" is true, so "True" is false.
				value = new BinaryValue((((HNum) val).val == 1));
			} else if (val instanceof HStr) {
				value = new BinaryValue(StringUtils.equals("true", ((HStr) val).val));
			} else if (val instanceof HBool) {
				value = new BinaryValue(((HBool) val).val);
			}
			break;
		case DataTypes.MULTISTATE:
			if (val instanceof HNum) {
				// The cast truncates, e.g. 2.7 becomes state 2.
				value = new MultistateValue((int) ((HNum) val).val);
			} else if (val instanceof HStr) {
				value = new MultistateValue(Integer.parseInt(((HStr) val).val));
			} else if (val instanceof HBool) {
				value = new MultistateValue((((HBool) val).val ? 1 : 0));
			}
			break;

		case DataTypes.NUMERIC:
			if (val instanceof HNum) {
				value = new NumericValue(((HNum) val).val);
			} else if (val instanceof HStr) {
				value = new NumericValue(Double.parseDouble(((HStr) val).val));
			} else if (val instanceof HBool) {
				value = new NumericValue((((HBool) val).val) ? 1.0 : 0.0);
			}
			break;
		case DataTypes.ALPHANUMERIC:
			if (val instanceof HNum) {
				// Double.toString gives e.g. "5.0" for a numeric 5.
				value = new AlphanumericValue(Double.toString(((HNum) val).val));
			} else if (val instanceof HStr) {
				value = new AlphanumericValue(((HStr) val).val);
			} else if (val instanceof HBool) {
				value = new AlphanumericValue(((HBool) val).val ? "true" : "false");
			}
			break;
		}
		return value;
	}

	@Override
	public void forcePointRead(DataPointRT dataPoint) {
		HClient client = this.client;
		if (client == null) {
			try {
				client = initializeClient();
			} catch (Exception e) {
				// Use DS persistent exception event
				TranslatableMessage msg = new TranslatableMessage("common.default", e.getMessage());
				raiseEvent(DATA_SOURCE_EXCEPTION_EVENT, Common.timer.currentTimeMillis(), true, msg);
				LOG.debug("Error while initializing data source", e);
				dsEventActive.set(true);
				dataPoint.setAttribute("UNRELIABLE", true);
				return;
			}
		}
		HaystackPointLocatorRT plrt = (HaystackPointLocatorRT) dataPoint.getPointLocator();
		HDict hdict;
		try {
			// Reads the record once by id instead of through the watch; any failure, including
			// coercion, marks the point unreliable without raising an event.
			hdict = client.readById(HRef.make(plrt.getVo().getId()));
			HVal hval = hdict.get(CUR_VAL);
			dataPoint.updatePointValue(
					new PointValueTime(coerce(plrt.getVo().getDataTypeId(), hval), Common.timer.currentTimeMillis()),
					true);
		} catch (Exception e) {
			dataPoint.setAttribute("UNRELIABLE", true);
		}
	}

	@Override
	public void terminate() {
		super.terminate();
		// The watch is closed after the base terminate, and the client is only dropped, since
		// HClient has no close call here.
		if (watch != null && watch.isOpen())
			watch.close();

		if (client != null)
			client = null;
	}
}

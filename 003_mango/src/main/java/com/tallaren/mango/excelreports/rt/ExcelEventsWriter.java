/*
 * Writes events into up to eight workbook defined names, one list of values per name: device name,
 * point name, level, time, message, status, acknowledged flag and duration. The constructor
 * resolves each name into an ExcelExpandableNamedRange and leaves the field null when the name is
 * absent or fails to resolve. Callers register time windows with addSeries and then call
 * fillEvents. fillEvents queries the events for each window's points and hands each row to
 * addEvent, which writes one cell in every present range and steps each range on by one. It ends
 * by calling finish on each range.
 */
package com.tallaren.mango.excelreports.rt;

import com.tallaren.mango.excelreports.dao.ExcelReportEventDao;
import com.tallaren.mango.excelreports.dao.ExcelReportEventDao.ExcelReportDataPointEventInstance;
import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;

/**
 * Utility class to write event data to an Excel Report
 *
 */
 public class ExcelEventsWriter extends ExcelUtility {

	/**
	 * Each constant is the exact defined name looked up in the template workbook, so a template
	 * must use these spellings for a column to be filled.
	 */
	private static final String EVENTS_DEVICE_NAME = "eventsDeviceName";
	private static final String EVENTS_POINT_NAME = "eventsPointName";
	private static final String EVENTS_LEVEL = "eventsLevel";
	private static final String EVENTS_TIME = "eventsTime";
	private static final String EVENTS_MESSAGE = "eventsMessage";
	private static final String EVENTS_STATUS = "eventsStatus";
	private static final String EVENTS_ACKNOWLEDGED = "eventsAcknowledged";
	private static final String EVENTS_DURATION = "eventsDuration";

	public final static String[] availableEventListFills = new String[] { EVENTS_DEVICE_NAME, EVENTS_POINT_NAME,
			EVENTS_LEVEL, EVENTS_TIME, EVENTS_MESSAGE, EVENTS_STATUS, EVENTS_ACKNOWLEDGED, EVENTS_DURATION };

	/**
	 * Passed to every DAO query in fillEvents, so the events returned depend on this user.
	 */
	private User user;
	/**
	 * Filled by addSeries and read only by fillEvents; nothing clears it, so calling fillEvents
	 * twice would write every series again below the first pass.
	 */
	private List<EventSeries> series;

	/**
	 * Each range field stays null when its name is missing from the template, and every use below
	 * checks for null first.
	 */
	private ExcelExpandableNamedRange eventsDeviceNameRange;
	private ExcelExpandableNamedRange eventsPointNameRange;
	private ExcelExpandableNamedRange eventsLevelRange;
	private ExcelExpandableNamedRange eventsTimeRange;
	private ExcelExpandableNamedRange eventsMessageRange;
	private ExcelExpandableNamedRange eventsStatusRange;
	private ExcelExpandableNamedRange eventsAcknowledgedRange;
	private ExcelExpandableNamedRange eventsDurationRange;

	/**
	 * Constructor Configure ranges for the Events lists
	 * 
	 * @param user
	 *            The user requesting the report
	 * @param wb
	 * @param version
	 *            The version of the template
	 */
	public ExcelEventsWriter(User user, Workbook wb, SpreadsheetVersion version) {
		this.user = user;
		this.series = new ArrayList<EventSeries>();
        AreaReference area;

	    // Each lookup has its own try block, so a name that throws only leaves its own column
	    // unfilled and the others still resolve; the exception is dropped without logging.
	    try {
	        area = getAreaReference(EVENTS_DEVICE_NAME, wb, version);
	        // A null area, for example when getAreaReference finds no usable area for the name,
	        // also leaves the field null rather than building a range around nothing.
	        if(area != null)
	            this.eventsDeviceNameRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_DEVICE_NAME));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_POINT_NAME, wb, version);
	        if(area != null)
	            this.eventsPointNameRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_POINT_NAME));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_LEVEL, wb, version);
	        if(area != null)
	            this.eventsLevelRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_LEVEL));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_TIME, wb, version);
	        if(area != null)
	            this.eventsTimeRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_TIME));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_MESSAGE, wb, version);
	        if(area != null)
	            this.eventsMessageRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_MESSAGE));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_STATUS, wb, version);
	        if(area != null)
	            this.eventsStatusRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_STATUS));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_ACKNOWLEDGED, wb, version);
	        if(area != null)
	            this.eventsAcknowledgedRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_ACKNOWLEDGED));
	    }catch(Exception e) {}
	    try {
	        area = getAreaReference(EVENTS_DURATION, wb, version);
	        if(area != null)
	            this.eventsDurationRange = new ExcelExpandableNamedRange(wb, area, wb.getName(EVENTS_DURATION));
	    }catch(Exception e) {}
	}

	/**
	 * Add a series event list
	 * 
	 * @param start
	 *            Start time of events
	 * @param finish
	 *            End time of events
	 * @param points
	 *            Points to get events for
	 */
	public void addSeries(long start, long finish, Map<Integer, DataPointVO> points) {
		// Keeps the given map itself: its keys are the point ids queried in fillEvents, and its
		// values supply the device and point names in addEvent.
		this.series.add(new EventSeries(start, finish, points));
	}

	/**
	 * Add an event
	 * 
	 * @param event
	 * @param series
	 */
	public void addEvent(ExcelReportDataPointEventInstance event, EventSeries series) {
		// Every present range writes exactly one cell and moves on exactly one step per event,
		// which keeps the columns aligned, so the nth event lands in the nth cell of each range.
		// With a single-cell name at A5, three events write A5, A6 and A7, leave the cursor at A8,
		// and expand rewrites the name to cover A5:A8.
		if (eventsAcknowledgedRange != null) {
			eventsAcknowledgedRange.setCurrentCellValue(event.isAcknowledged());
			eventsAcknowledgedRange.expand(1);
		}

		if (eventsDeviceNameRange != null) {
			// The event's point id is looked up in this series' map, the same map whose keys
			// restricted the query in fillEvents.
			eventsDeviceNameRange.setCurrentCellValue(series.points.get(event.getDataPointId()).getDeviceName());
			eventsDeviceNameRange.expand(1);
		}

		if (eventsDurationRange != null) {
			eventsDurationRange.setCurrentCellValue(event.getDuration());
			eventsDurationRange.expand(1);
		}

		if (eventsLevelRange != null) {
			// The alarm level number is turned into a message and translated with the system-wide
			// translations rather than the user's own locale.
			eventsLevelRange.setCurrentCellValue(AlarmLevels.getAlarmLevelMessage(event.getAlarmLevel())
					.translate(Common.getTranslations()));
			eventsLevelRange.expand(1);
		}

		if (eventsMessageRange != null) {
			TranslatableMessage m = event.getMessage();
			// A null message leaves the current cell unwritten, but the expand below still runs so
			// this column stays in step with the other ranges.
			if (m != null)
				eventsMessageRange.setCurrentCellValue(m.translate(Common.getTranslations()));
			eventsMessageRange.expand(1);
		}

		if (eventsPointNameRange != null) {
			eventsPointNameRange.setCurrentCellValue(series.points.get(event.getDataPointId()).getName());
			eventsPointNameRange.expand(1);
		}

		if (eventsStatusRange != null) {
			eventsStatusRange.setCurrentCellValue(event.getStatus());
			eventsStatusRange.expand(1);
		}

		if (eventsTimeRange != null) {
			eventsTimeRange.setCurrentCellValue(event.getActiveDate());
			eventsTimeRange.expand(1);
		}
	}

	/**
	 * Finish off the events list
	 */
	public void finish() {
		// Calls finish on each range that was resolved; ExcelExpandableNamedRange.finish itself is
		// empty, so any effect here comes from the range objects' own finish.
		if (eventsAcknowledgedRange != null)
			eventsAcknowledgedRange.finish();
		if (eventsDeviceNameRange != null)
			eventsDeviceNameRange.finish();
		if (eventsDurationRange != null)
			eventsDurationRange.finish();
		if (eventsLevelRange != null)
			eventsLevelRange.finish();
		if (eventsMessageRange != null)
			eventsMessageRange.finish();
		if (eventsPointNameRange != null)
			eventsPointNameRange.finish();
		if (eventsStatusRange != null)
			eventsStatusRange.finish();
		if (eventsTimeRange != null)
			eventsTimeRange.finish();
	}

	/**
	 * Fill all events in the time ranges
	 */
	public void fillEvents() {
		// When no named range was found, this returns before any database query, and finish is not
		// called.
		if (eventsAcknowledgedRange == null && eventsDeviceNameRange == null && eventsDurationRange == null
				&& eventsLevelRange == null && eventsMessageRange == null && eventsPointNameRange == null
				&& eventsStatusRange == null && eventsTimeRange == null)
			return;

		// Series are handled in the order they were added, so events of a later series follow
		// those of earlier series in the same ranges.
		for (final EventSeries series : this.series) {
			// The DAO hands each matching event row to the callback, which writes it at once
			// through addEvent.
			ExcelReportEventDao.getInstance().getDataPointEvents(user, series.points.keySet(), series.start,
					series.finish, new MappedRowCallback<ExcelReportDataPointEventInstance>() {

						@Override
						public void row(ExcelReportDataPointEventInstance instance, int index) {
							addEvent(instance, series);
						}
					});
		}

		// Called once, after every series has been written.
		this.finish();
	}

	/**
	 * Series Class
	 * 
	 *
	 */
	class EventSeries {
		/**
		 * The start and finish values are passed unchanged to the DAO as the time bounds for this
		 * series' event query.
		 */
		long start;
		long finish;
		Map<Integer, DataPointVO> points;

		public EventSeries(long start, long finish, Map<Integer, DataPointVO> points) {
			super();
			this.start = start;
			this.finish = finish;
			this.points = points;
		}
	}

}

/*
 * Streams the data-point events a given user can see, within a time window and for a chosen set of
 * point ids, to a caller-supplied callback. Each row is mapped into an
 * ExcelReportDataPointEventInstance. The mapper works out a total time for the event from its
 * active and return timestamps. The instance then derives its acknowledged, active and status
 * values from the stored fields. A single shared DAO is built lazily on first use and reached
 * through getInstance.
 */
package com.tallaren.mango.excelreports.dao;

import com.tallaren.mango.util.LazyInitSupplier;
import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

public class ExcelReportEventDao extends BaseDao {

	/**
	 * Created on the first getInstance call; the private constructor leaves getInstance as the
	 * only way to obtain the DAO.
	 */
	private static final LazyInitSupplier<ExcelReportEventDao> instance = new LazyInitSupplier<>(() -> {
        return new ExcelReportEventDao();
	});

	private ExcelReportEventDao() {
	}

	public static ExcelReportEventDao getInstance(){
		return instance.get();
	}

	/**
	 * The prefix ends with an open IN list, so callers must append the ids and a closing
	 * parenthesis. The window excludes its start and includes its end: with start=1000 and
	 * finish=2000, an event active at 1000 is skipped and one at 2000 is kept. The left join keeps
	 * unacknowledged events, whose username comes back null.
	 */
	private final String EVENT_SELECT = "  select e.id, e.typeName, e.subtypeName, e.typeRef1, "
			+ "    e.typeRef2, e.activeTs, e.rtnApplicable, e.rtnTs, e.rtnCause, e.alarmLevel, "
			+ "    e.message, e.ackTs, u.username, e.alternateAckSource " + "  from events e join userEvents ue on ue.eventId=e.id "
			+ "    left join users u on e.ackUserId=u.id " + "  where ue.userId=? "
			+ "    and e.typeName=? " + "    and (e.activeTs > ? and e.activeTs <= ?)" + "    and e.typeRef1 IN (";

	public void getDataPointEvents(User user, Set<Integer> pointIds, long start, long finish,
			MappedRowCallback<ExcelReportDataPointEventInstance> callback) {
		// The point ids are spliced into the IN clause and closed with the parenthesis the prefix
		// leaves open. Parameters bind in order to the user, the event type, start and finish.
		query(EVENT_SELECT + createDelimitedList(pointIds, ",", null) + ")",

				new Object[] { user.getId(), "DATA_POINT", start, finish },
				new RowMapper<ExcelReportDataPointEventInstance>() {
					@Override
					public ExcelReportDataPointEventInstance mapRow(ResultSet rs, int rowNum) throws SQLException {
						ExcelReportDataPointEventInstance instance = new ExcelReportDataPointEventInstance();
						instance.setDataPointId(rs.getInt("typeRef1"));
						instance.setAckTs(rs.getLong("ackTs"));
						instance.setActiveTimestamp(rs.getLong("activeTs"));
						instance.setAlarmLevel(rs.getInt("alarmLevel"));
						// Column 11 is e.message in the select list, so reordering those columns
						// breaks this positional read. A null message falls back to a generic key.
						TranslatableMessage msg = readTranslatableMessage(rs, 11);
						if (msg == null)
							msg = new TranslatableMessage("common.noMessage");
						instance.setMessage(msg);
						instance.setUsername(rs.getString("username"));

						instance.setRtnApplicable(charToBool(rs.getString("rtnApplicable")));
						// getLong returns 0 for SQL NULL, so wasNull is what tells a returned
						// event apart from one still open. Example: active at 1000 and returned at
						// 4000 gives a total of 3000. Still open and return-applicable gives now
						// minus 1000. Not return-applicable gives -1.
						long rtnTs = rs.getLong("rtnTs");
						if (!rs.wasNull()) {
							instance.setRtnTimestamp(rtnTs);
							instance.setRtnCause(rs.getInt("rtnCause"));
							if (instance.isRtnApplicable())
								instance.setTotalTime(rtnTs - instance.getActiveTimestamp());
							else
								instance.setTotalTime(-1);
						} else {
							if (instance.isRtnApplicable()) {
								Date now = new Date();
								instance.setTotalTime(now.getTime() - instance.getActiveTimestamp());
							}else {
								instance.setTotalTime(-1);
							}
						}

						return instance;
					}
				}, callback);
	}

	/**
	 * Holds one mapped event row; as a non-static inner class, each instance is tied to a DAO
	 * instance.
	 */
	public class ExcelReportDataPointEventInstance {

		private int dataPointId;
		private int alarmLevel;
		private long activeTimestamp;
		private TranslatableMessage message;
		private long ackTs;
		private String username;
		private boolean rtnApplicable;
		private long rtnTimestamp;
		private int rtnCause;
		private long totalTime;

		public int getDataPointId() {
			return dataPointId;
		}

		public void setDataPointId(int dataPointId) {
			this.dataPointId = dataPointId;
		}

		public int getAlarmLevel() {
			return alarmLevel;
		}

		public void setAlarmLevel(int alarmLevel) {
			this.alarmLevel = alarmLevel;
		}

		public long getActiveTimestamp() {
			return activeTimestamp;
		}

		public void setActiveTimestamp(long activeTs) {
			this.activeTimestamp = activeTs;
		}

		public TranslatableMessage getMessage() {
			return message;
		}

		public void setMessage(TranslatableMessage message) {
			this.message = message;
		}

		public long getAckTs() {
			return ackTs;
		}

		public void setAckTs(long ackTs) {
			this.ackTs = ackTs;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public boolean isRtnApplicable() {
			return rtnApplicable;
		}

		public void setRtnApplicable(boolean rtnApplicable) {
			this.rtnApplicable = rtnApplicable;
		}

		public long getRtnTimestamp() {
			return rtnTimestamp;
		}

		public void setRtnTimestamp(long rtnTimestamp) {
			this.rtnTimestamp = rtnTimestamp;
		}

		public int getRtnCause() {
			return rtnCause;
		}

		public void setRtnCause(int rtnCause) {
			this.rtnCause = rtnCause;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public void setTotalTime(long totalTime) {
			this.totalTime = totalTime;
		}

		public Date getActiveDate() {
			return new Date(activeTimestamp);
		}

		/**
		 * Narrows totalTime to int; the -1 marker stays -1.
		 */
		public int getDuration() {
			return (int) totalTime;
		}

		public boolean isAcknowledged() {
			return ackTs > 0;
		}

		/**
		 * The mapper leaves rtnTimestamp at 0 when rtnTs was NULL, so this means "can return but
		 * has not yet".
		 */
		public boolean isActive() {
			return rtnApplicable && rtnTimestamp == 0;
		}

		/**
		 * Returns the no-return text when return does not apply, and an empty string while still
		 * active. Otherwise it maps rtnCause 1 and 4 to their own keys and any other value to the
		 * unknown key, translated with the global translations.
		 */
		public String getStatus() {
			TranslatableMessage rtnKey = null;

			if (!isRtnApplicable())
				return new TranslatableMessage("common.nortn").translate(Common.getTranslations());

			if (!isActive()) {
				if (rtnCause == 1)
					rtnKey = new TranslatableMessage("event.rtn.rtn");
				else if (rtnCause == 4)
					rtnKey = new TranslatableMessage("event.rtn.pointDisabled");
				else
					rtnKey = new TranslatableMessage("event.rtn.unknown");
			}

			if (rtnKey != null)
				return rtnKey.translate(Common.getTranslations());

			return "";
		}
	}

}

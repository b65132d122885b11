package com.tallaren.mango.haystack.rt;

import com.tallaren.mango.haystack.HaystackServletDefinition;
import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.tallaren.mango.haystack.vo.HaystackPublisherVO;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.publish.PublishQueueEntry;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.rt.publish.SendThread;
import com.serotonin.m2m2.vo.DataPointVO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.projecthaystack.HBool;
import org.projecthaystack.HDateTime;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HStr;
import org.projecthaystack.HVal;
import org.projecthaystack.client.HClient;

/**
 * Runtime for the Haystack publisher. Its send thread writes each new value of a published point as a
 * history item to the record named by the point's xid on the Haystack server at the publisher's uri.
 */
public class HaystackPublisherRT extends PublisherRT<HaystackPublishedPointVO> {

	private final Log LOG = LogFactory.getLog(HaystackPublisherRT.class);
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;
	private static final int RETRY_DELAY = 5000;

	private HaystackServletDefinition.RealtimeDataPointDatabase db;
	private final HaystackPublisherVO vo;
	private HClient client;

	/**
	 * Constructor
	 * 
	 * @param vo
	 *            The publisher value object
	 */
	public HaystackPublisherRT(HaystackPublisherVO vo) {
		super(vo);
		this.vo = vo;
	}

	@Override
	public void initialize() {
		super.initialize(new HaystackSendThread());
	}

	@Override
	protected PublishedPointRT<HaystackPublishedPointVO> createPublishedPointRT(HaystackPublishedPointVO point) {
		return new HaystackPublishedPointRT(point, this);
	}

	/**
	 * The Haystack value of a point value, by its data type.
	 */
	static HVal toHVal(DataValue value) {
		switch (value.getDataType()) {
		case DataTypes.BINARY:
			return HBool.make(value.getBooleanValue());
		case DataTypes.MULTISTATE:
			return HNum.make(value.getIntegerValue());
		case DataTypes.NUMERIC:
			return HNum.make(value.getDoubleValue());
		default:
			return HStr.make(value.getStringValue());
		}
	}

	/**
	 * Sends the queued values in order. While the server can't be reached the values wait; a value that
	 * the server refuses is dropped.
	 */
	class HaystackSendThread extends SendThread {

		HaystackSendThread() {
			super("HaystackPublisherRT.SendThread");
		}

		@Override
		protected void runImpl() {
			while (isRunning()) {
				PublishQueueEntry<HaystackPublishedPointVO, PointValueTime> e = queue.next();
				if (e == null) {
					waitImpl(2000);
					continue;
				}
				if (client == null) {
					try {
						client = HClient.open(vo.getUri(), vo.getUsername(), vo.getPassword(), CONNECT_TIMEOUT,
								READ_TIMEOUT);
					} catch (Exception ex) {
						LOG.warn("Haystack publisher " + vo.getXid() + " can't reach " + vo.getUri() + ": "
								+ ex.getMessage());
						waitImpl(RETRY_DELAY);
						continue;
					}
				}
				DataPointVO dp = DataPointDao.getInstance().get(e.getVo().getDataPointId());
				try {
					if (dp != null)
						client.hisWrite(HRef.make(dp.getXid()), new HHisItem[] { HHisItem
								.make(HDateTime.make(e.getValue().getTime()), toHVal(e.getValue().getValue())) });
				} catch (Exception ex) {
					LOG.warn("Haystack publisher " + vo.getXid() + " failed to write " + dp.getXid() + ": "
							+ ex.getMessage());
					client = null;
				}
				queue.remove(e);
			}
		}
	}
}

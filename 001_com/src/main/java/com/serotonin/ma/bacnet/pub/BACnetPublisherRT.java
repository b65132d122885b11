/*
 * Exposes data point values as objects of a BACnet local device and turns BACnet writes to those
 * objects back into data point sets. initialize resolves the local device configuration, gets a
 * device from LocalDeviceFactory, broadcasts I-Am, starts the send thread and then builds one
 * BACnet object per published point, seeded from the latest stored value. The send thread drains
 * the publish queue into each object's present value. The listener maps incoming present-value
 * writes to the matching point and sets or relinquishes it on the common timer. terminate removes
 * the objects, stops the publisher and then releases the device.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.event.DeviceEventAdapter;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.obj.AnalogInputObject;
import com.serotonin.bacnet4j.obj.AnalogValueObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.obj.BinaryInputObject;
import com.serotonin.bacnet4j.obj.BinaryValueObject;
import com.serotonin.bacnet4j.obj.CharacterStringObject;
import com.serotonin.bacnet4j.obj.MultistateInputObject;
import com.serotonin.bacnet4j.obj.MultistateValueObject;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.rt.event.type.EventType;
import com.serotonin.m2m2.rt.event.type.PublisherEventType;
import com.serotonin.m2m2.rt.publish.PublishQueue;
import com.serotonin.m2m2.rt.publish.PublishQueueEntry;
import com.serotonin.m2m2.rt.publish.PublishedPointRT;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.rt.publish.SendThread;
import com.serotonin.m2m2.view.text.BinaryTextRenderer;
import com.serotonin.m2m2.view.text.MultistateRenderer;
import com.serotonin.m2m2.view.text.MultistateValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.ma.bacnet.BACnetDataSourceRT;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.timer.Task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BACnetPublisherRT extends PublisherRT<BACnetPublishedPoint> {
	private static final Log LOG = LogFactory.getLog(BACnetPublisherRT.class);

	/**
	 * These event ids are raised here and declared as event types and export codes in
	 * BACnetPublisherVO, so the two places must keep the same numbers.
	 */
	public static final int INIT_EXCEPTION_EVENT = 11;
	public static final int SERVICE_EXCEPTION_EVENT = 12;

	/**
	 * Field initializers run after super(vo) returns, so getId() is called once the superclass
	 * constructor has finished.
	 */
	final EventType initExceptionEventType = new PublisherEventType(getId(),
			INIT_EXCEPTION_EVENT);
	final EventType serviceExceptionEventType = new PublisherEventType(
			getId(), SERVICE_EXCEPTION_EVENT);

	private final BACnetPublisherVO vo;
	/**
	 * Stays null if the configuration is missing or the factory throws; terminate and
	 * terminatePoint check for that.
	 */
	private LocalDevice localDevice;
	/**
	 * The same listener instance is registered in getLocalDevice and passed again to
	 * releaseLocalDevice, so it is created once per runtime.
	 */
	private final DeviceEventAdapter listener;

	public BACnetPublisherRT(BACnetPublisherVO vo) {
		super(vo);
		this.vo = vo;
		listener = new BACnetListener();
	}

	@Override
	public void initialize() {
		LocalDeviceConfig localDeviceConfig = LocalDeviceDwr
				.getLocalDevice(vo.getLocalDeviceConfig());
		// With no configuration, an urgent-by-default init event is raised and initialize returns
		// before super.initialize, so no send thread starts and no point objects are built.
		if (localDeviceConfig == null) {
			Common.eventManager.raiseEvent(initExceptionEventType, System
					.currentTimeMillis(), true, vo.getAlarmLevel(
					INIT_EXCEPTION_EVENT, AlarmLevels.URGENT),
					new TranslatableMessage("mod.bacnet.configNotFound"),
					createEventContext());
			return;
		}

		try {
			localDevice = LocalDeviceFactory.getLocalDevice(localDeviceConfig,
					listener);
		} catch (Exception e) {
			// A factory failure is handled the same way as a missing configuration, with the
			// exception message in the event text.
			Common.eventManager.raiseEvent(initExceptionEventType, System
					.currentTimeMillis(), true, vo.getAlarmLevel(
					INIT_EXCEPTION_EVENT, AlarmLevels.URGENT),
					new TranslatableMessage("event.initializationError", e
							.getMessage()), createEventContext());
			return;
		}

		// Broadcast the iAm for good measure.
		localDevice.sendGlobalBroadcast(localDevice.getIAm());

		// Proceed with normal initialization.
		super.initialize(new BACnetSendThread());

		// Points get their objects only after the device exists. A point whose object fails to
		// build keeps no local object, and the send thread and listener then skip it.
		for (PublishedPointRT<BACnetPublishedPoint> pprt : pointRTs)
			initializePoint(pprt);
	}

	//
	//
	// Lifecycle
	//
	private void initializePoint(
			PublishedPointRT<BACnetPublishedPoint> pprt) {
		BACnetPublishedPoint pvo = pprt.getVo();

		// The data point VO is read for its text renderer, which supplies BACnet state texts, and
		// for its name in the error event.
		DataPointVO dpvo = DataPointDao.getInstance().getDataPoint(
				pvo.getDataPointId(), false);

		ObjectType objectType = ObjectType.forId(pvo.getObjectTypeId());
		// A type id that yields no ObjectType leaves the point without an object and raises no
		// event.
		if (objectType != null) {
			try {
				BACnetObject o;

				// Determine the initial value.
				PointValueTime pvt = Common.databaseProxy.newPointValueDao()
						.getLatestPointValue(pvo.getDataPointId());

				// Without a stored value, toEncodable gives the type default: inactive, 0, 0.0 or
				// "". The casts below rely on toEncodable returning the type matching each branch.
				Encodable presentValue = toEncodable(objectType,
						pvt == null ? null : pvt.getValue());

				if (objectType.isOneOf(ObjectType.binaryInput,
						ObjectType.binaryValue)) {
					// Both binary objects report COV and active time. Only the value object is
					// commandable, with inactive as its relinquish default.
					if (objectType == ObjectType.binaryInput) {
						o = new BinaryInputObject(
								localDevice, pvo.getInstanceNumber(), pvo
										.getObjectName(),
								(BinaryPV) presentValue, false, Polarity.normal)
								.supportCovReporting().supportActiveTime();
					} else {
						o = new BinaryValueObject(
								localDevice, pvo.getInstanceNumber(), pvo
										.getObjectName(),
								(BinaryPV) presentValue, false)
								.supportCovReporting().supportActiveTime()
								.supportCommandable(BinaryPV.inactive);
					}

					// Set the active and inactive text properties.
					Object r = dpvo.getTextRenderer();
					// The renderer's zero label becomes inactiveText and its one label becomes
					// activeText. Other renderers leave those properties unset.
					if (r instanceof BinaryTextRenderer) {
						BinaryTextRenderer btr = (BinaryTextRenderer) r;
						o.writePropertyInternal(
								PropertyIdentifier.inactiveText,
								new CharacterString(btr.getZeroLabel()));
						o.writePropertyInternal(PropertyIdentifier.activeText,
								new CharacterString(btr.getOneLabel()));
					}
				} else if (objectType.isOneOf(ObjectType.multiStateInput,
						ObjectType.multiStateValue)) {
					// Without a multistate renderer the state count stays Integer.MAX_VALUE and
					// stateText stays null.
					int numberOfStates = Integer.MAX_VALUE;
					List<CharacterString> texts = null;

					// See if we can get some state labels.
					Object r = dpvo.getTextRenderer();
					if (r instanceof MultistateRenderer) {
						texts = new ArrayList<>();
						MultistateRenderer msr = (MultistateRenderer) r;
						// BACnet states count from 1, so key k goes to index k-1 and keys of 0 or
						// below are dropped. For keys 1 and 3 the list grows to [t1, null, t3]. A
						// repeated key overwrites the earlier text.
						for (MultistateValue mv : msr.getMultistateValues()) {
							if (mv.getKey() > 0) {
								while (texts.size() < mv.getKey())
									texts.add(null);
								texts
								.set(mv.getKey() - 1, new CharacterString(
										mv.getText()));
							}
						}

						// Fill in the holes.
						for (int i = 0; i < texts.size(); i++) {
							CharacterString s = texts.get(i);
							if (s == null)
								texts.set(i, new CharacterString(""));
						}
						numberOfStates = texts.size();
					}
					BACnetArray<CharacterString> stateText = texts == null ? null
							: new BACnetArray<>(texts);

					if (objectType == ObjectType.multiStateInput) {
						o = new MultistateInputObject(
								localDevice, pvo.getInstanceNumber(), pvo
										.getObjectName(),
								numberOfStates, stateText,
								((UnsignedInteger) presentValue).intValue(),
								false).supportCovReporting();
					} else {
						// The multistate value object is commandable with relinquish default 1.
						// With no stored value both multistate objects start at 0.
						o = new MultistateValueObject(
								localDevice, pvo.getInstanceNumber(), pvo
										.getObjectName(),
								numberOfStates, stateText,
								((UnsignedInteger) presentValue).intValue(),
								false).supportCovReporting().supportCommandable(
										new UnsignedInteger(1));
					}
				} else if (objectType.equals(ObjectType.analogInput)) {
					// Analog objects use no engineering units and a COV increment of 0.
					o = new AnalogInputObject(localDevice,
							pvo.getInstanceNumber(), pvo.getObjectName(),
							((Real) presentValue).floatValue(),
							EngineeringUnits.noUnits, false).supportCovReporting(
									0);
				} else if (objectType.equals(ObjectType.analogValue)) {
					o = new AnalogValueObject(localDevice,
							pvo.getInstanceNumber(), pvo.getObjectName(),
							((Real) presentValue).floatValue(),
							EngineeringUnits.noUnits, false).supportCovReporting(
									0).supportCommandable(0f);
				} else if (objectType.equals(ObjectType.characterstringValue)) {
					o = new CharacterStringObject(localDevice, pvo
							.getInstanceNumber(), pvo.getObjectName(),
							(CharacterString) presentValue, false)
							.supportCovReporting().supportCommandable(
									new CharacterString(""));
				} else {
					// Other object types raise a point-init service event in the catch below, and
					// the point is left without an object.
					throw new RuntimeException("Unhandled object type");
				}

				// The object is kept on the published point VO. The send thread and the listener
				// find it there.
				pvo.localObject(o);
			} catch (Exception e) {
				Common.eventManager.raiseEvent(
						serviceExceptionEventType, System
								.currentTimeMillis(), false, vo
								.getAlarmLevel(SERVICE_EXCEPTION_EVENT,
										AlarmLevels.URGENT),
										new TranslatableMessage(
												"mod.bacnet.pub.event.pointInit",
												dpvo.getExtendedName(), e.getMessage()),
												createEventContext());
			}
		}

	}

	/**
	 * Package-level access lets the inner send thread reach the inherited queue.
	 */
	PublishQueue<BACnetPublishedPoint, PointValueTime> getPublishQueue() {
		return queue;
	}

	class BACnetSendThread extends SendThread {

		BACnetSendThread() {
			super("BACnetPublisherRT.SendThread");
		}

		@Override
		protected void runImpl() {
			// An entry is removed only after its value is written, and entries whose point has no
			// object are removed unwritten. When the queue is empty the thread waits 2000 ms
			// before checking again.
			while (isRunning()) {
				// Get the point at the head of the queue, if there is one.
				PublishQueueEntry<BACnetPublishedPoint, PointValueTime> e = getPublishQueue()
						.next();

				if (e != null) {
					BACnetPublishedPoint p = e.getVo();
					BACnetObject o = p.localObject();
					if (o != null) {
						updateLocalObject(o, e.getValue().getValue());
					}

					getPublishQueue().remove(e);
				} else
					waitImpl(2000);
			}
		}
	}

	@Override
	public void terminate() {
		// Objects are removed before super.terminate, and the device is released last with the
		// listener it was obtained with.
		for (PublishedPointRT<BACnetPublishedPoint> pprt : pointRTs)
			// Remove the object from the local device.
			terminatePoint(pprt);

		super.terminate();

		if (localDevice != null)
			LocalDeviceFactory.releaseLocalDevice(localDevice, listener);
	}

	private void terminatePoint(
			PublishedPointRT<BACnetPublishedPoint> pprt) {
		BACnetPublishedPoint pvo = pprt.getVo();

		try {
			// Points never given an object are skipped. A removal failure is logged and the
			// remaining points are still removed.
			if (localDevice != null && pvo.localObject() != null)
				localDevice.removeObject(pvo.localObject().getId());
		} catch (BACnetServiceException e) {
			LOG.warn("Error terminating point " + pvo.getDataPointId(), e);
		}
	}

	//
	//
	// Privates
	//
	void updateLocalObject(BACnetObject o, DataValue dv) {
		// The type comes from the object's own id, so updates use the same conversion as the
		// initial value. A null result, for types toEncodable does not handle, writes nothing.
		Encodable value = toEncodable(o.getId().getObjectType(), dv);
		if (value != null)
			o.writePropertyInternal(PropertyIdentifier.presentValue, value);
	}

	/**
	 * Maps a data value to the encoding for the object type. For example, boolean true gives
	 * active, a double of 21.75 gives Real 21.75f and a null value gives the type default. Types
	 * outside these four groups return null.
	 */
	Encodable toEncodable(ObjectType objectType, DataValue dv) {
		Encodable value = null;
		if (objectType.isOneOf(ObjectType.binaryInput, ObjectType.binaryValue)) {
			if (dv == null)
				value = BinaryPV.inactive;
			else
				value = dv.getBooleanValue() ? BinaryPV.active
						: BinaryPV.inactive;
		} else if (objectType.isOneOf(ObjectType.multiStateInput,
				ObjectType.multiStateValue)) {
			if (dv == null)
				value = new UnsignedInteger(0);
			else
				value = new UnsignedInteger(dv.getIntegerValue());
		} else if (objectType.isOneOf(ObjectType.analogInput,
				ObjectType.analogValue)) {
			if (dv == null)
				value = new Real(0);
			else
				value = new Real((float) dv.getDoubleValue());
		} else if (objectType.equals(ObjectType.characterstringValue)) {
			if (dv == null)
				value = new CharacterString("");
			else
				value = new CharacterString(dv.getStringValue());
		}
		return value;
	}

	//
	//
	// Listener
	//
	private class BACnetListener extends DeviceEventAdapter {
		/**
		 * Matches the written object to a published point by object id, and only the first match
		 * is acted on. Only a write of the present value sets or relinquishes the point.
		 */
		@Override
		public void propertyWritten(Address from, BACnetObject obj,
				final PropertyValue pv) {
			// Writes to any other property are ignored.
			if (!PropertyIdentifier.presentValue.equals(pv.getPropertyIdentifier()))
				return;
			// Determine which point the write is for.
			for (PublishedPointRT<BACnetPublishedPoint> pprt : pointRTs) {
				BACnetPublishedPoint ppvo = pprt.getVo();
				if (ppvo.localObject() != null
						&& obj.getId().equals(ppvo.localObject().getId())) {
					// If the data point is not running, the write is dropped, but the loop still
					// ends at this match.
					final DataPointRT dprt = Common.runtimeManager
							.getDataPoint(ppvo.getDataPointId());

					if (dprt != null) {
						// The set runs as a timer task outside the listener callback. If the timer
						// rejects it, the rejection is reported as a rejected high-priority task.
						Common.timer.execute(new Task("BACnet Published Point Setter "
								+ dprt.getVO().getXid()) {
							@Override
							public void run(long runtime) {
								// A written Null relinquishes the point. Any other value is
								// converted to the point's data type by BACnetDataSourceRT and set
								// with this publisher as the source.
								if (pv.getValue() instanceof Null) {
									// This means that the source wishes to relinquish
									// hold of the value. So, make it so.
									Common.runtimeManager.relinquish(dprt.getId());
								} else {
									// Set the value the standard way.
									DataValue value = BACnetDataSourceRT
											.encodableToValue(pv.getValue(),
													dprt.getDataTypeId(), dprt.getVO()
													.getExtendedName());
									Common.runtimeManager.setDataPointValue(dprt
											.getId(), value,
											new BACnetWriteSource());
								}
							}

							@Override
							public void rejected(RejectedTaskReason reason) {
								Common.backgroundProcessing
								.rejectedHighPriorityTask(reason);
							}
						});
					}

					// We found the point of interest.
					break;
				}
			}
		}

		/**
		 * Identifies this publisher, by its VO id, as the source of sets made from BACnet writes.
		 * Recursion failures are not raised as events.
		 */
		class BACnetWriteSource implements SetPointSource {
			@Override
			public String getSetPointSourceType() {
				return "BACnetWrite";
			}

			@Override
			public int getSetPointSourceId() {
				return vo.getId();
			}

			@Override
			public TranslatableMessage getSetPointSourceMessage() {
				return new TranslatableMessage("mod.bacnet.pub.writeSource", vo
						.getId());
			}

			@Override
			public void raiseRecursionFailureEvent() {
				// Ignore
			}
		}
	}
}

/*
 * Holds the BACnet publisher's configuration, chiefly the id of the local device configuration
 * that the runtime resolves on startup. It creates the runtime and point instances and declares
 * the two publisher event types, whose ids and urgent default levels match those raised by
 * BACnetPublisherRT. It serializes only the configuration id, behind a version number. validate
 * checks that the id is set and that point instance numbers and object names do not collide.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.db.pair.StringObjectPair;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceDwr;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BACnetPublisherVO extends PublisherVO<BACnetPublishedPoint> {
	/**
	 * Id of a local device configuration, looked up through LocalDeviceDwr.getLocalDevice when the
	 * runtime initializes.
	 */
	@JsonProperty
	private String localDeviceConfig;

	public String getLocalDeviceConfig() {
		return localDeviceConfig;
	}

	public void setLocalDeviceConfig(String localDeviceConfig) {
		this.localDeviceConfig = localDeviceConfig;
	}

	@Override
	public TranslatableMessage getConfigDescription() {
		return new TranslatableMessage("blank");
	}

	@Override
	public PublisherRT<BACnetPublishedPoint> createPublisherRT() {
		return new BACnetPublisherRT(this);
	}

	@Override
	protected BACnetPublishedPoint createPublishedPointInstance() {
		return new BACnetPublishedPoint();
	}

	@Override
	protected void getEventTypesImpl(List<EventTypeVO> eventTypes) {
		// Both event types default to URGENT, the same default level BACnetPublisherRT uses when
		// raising them.
		eventTypes.add(new EventTypeVO("PUBLISHER", null, getId(),
				BACnetPublisherRT.INIT_EXCEPTION_EVENT, new TranslatableMessage(
						"mod.bacnet.pub.event.init"), getAlarmLevel(
								BACnetPublisherRT.INIT_EXCEPTION_EVENT, AlarmLevels.URGENT)));
		eventTypes.add(new EventTypeVO("PUBLISHER", null, getId(),
				BACnetPublisherRT.SERVICE_EXCEPTION_EVENT,
				new TranslatableMessage("mod.bacnet.pub.event.service"),
				getAlarmLevel(BACnetPublisherRT.SERVICE_EXCEPTION_EVENT,
						AlarmLevels.URGENT)));
	}

	//
	//
	// Event codes
	//
	private static final ExportCodes EVENT_CODES = new ExportCodes();
	static {
		// One static table is shared by all instances: the default publisher codes plus the two
		// BACnet event ids.
		PublisherVO.addDefaultEventCodes(EVENT_CODES);
		EVENT_CODES.addElement(BACnetPublisherRT.INIT_EXCEPTION_EVENT,
				"INIT_EXCEPTION_EVENT");
		EVENT_CODES.addElement(BACnetPublisherRT.SERVICE_EXCEPTION_EVENT,
				"SERVICE_EXCEPTION_EVENT");
	}

	@Override
	public ExportCodes getEventCodes() {
		return EVENT_CODES;
	}

	//
	//
	// Serialization
	//
	private static final long serialVersionUID = -1;
	/**
	 * Written before the fields. readObject reads the configuration id only for version 1, so any
	 * other version leaves it null.
	 */
	private static final int version = 1;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		SerializationHelper.writeSafeUTF(out, localDeviceConfig);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		int ver = in.readInt();

		if (ver == 1)
			localDeviceConfig = SerializationHelper.readSafeUTF(in);
	}

	@Override
	public void validate(ProcessResult response) {
		super.validate(response);

		if (StringUtils.isBlank(localDeviceConfig))
			response.addContextualMessage("localDeviceConfig",
					"validate.required");

		// Instance numbers must be unique within each object type, while names must be unique
		// across all points. For example, analog value 1 and binary value 1 may coexist, but two
		// analog value 1 points may not. Checking stops at the first problem, so at most one point
		// message is added.
		Set<String> names = new HashSet<>();
		Map<Integer, Set<Integer>> instanceIds = new HashMap<>();
		for (BACnetPublishedPoint point : points) {
			if (point.getInstanceNumber() < 0) {
				response.addContextualMessage("points",
						"mod.bacnet.pub.instanceNumber.cannotBeNegative");
				break;
			}

			int objectTypeId = point.getObjectTypeId();

			Set<Integer> typeInstanceIds = instanceIds.get(objectTypeId);
			if (typeInstanceIds == null) {
				typeInstanceIds = new HashSet<>();
				instanceIds.put(objectTypeId, typeInstanceIds);
			} else if (typeInstanceIds.contains(point.getInstanceNumber())) {
				response.addContextualMessage("points",
						"mod.bacnet.pub.instanceNumber.taken",
						point.getInstanceNumber());
				return;
			}
			typeInstanceIds.add(point.getInstanceNumber());

			if (StringUtils.isEmpty(point.getObjectName())) {
				response.addContextualMessage("points",
						"mod.bacnet.pub.objectName.required");
				break;
			}
			if (names.contains(point.getObjectName())) {
				response.addContextualMessage("points",
						"mod.bacnet.pub.objectName.taken", point.getObjectName());
				break;
			}
			names.add(point.getObjectName());
		}
	}

	@Override
	public void addEditContext(Map<String, Object> model) {
		super.addEditContext(model);
		List<StringObjectPair> list = new ArrayList<>();
		// Lists every configured local device as an id and description pair for the edit page to
		// choose from.
		for (LocalDeviceConfig config : LocalDeviceDwr.getLocalDevices())
			list.add(new StringObjectPair(config.getId(), config
					.getDescription()));
		model.put("configs", list);
	}

	@Override
	public AbstractPublisherModel<?, ?> asModel() {
		return new BACnetPublisherModel(this);
	}
}

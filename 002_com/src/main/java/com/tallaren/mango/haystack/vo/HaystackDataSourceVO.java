/*
 * Holds a Haystack data source's settings, checks them in validate, and creates the runtime, the
 * point locator and the REST model from them. It also declares the four event types the source can
 * raise. The fields are reached three ways: through the getters and setters, through Java
 * serialization in writeObject and readObject, which must keep one field order, and through JSON.
 * In JSON, updatePeriodType has no @JsonProperty and is written and read by hand. Defaults are one
 * poll a minute, a 5000 ms connect timeout and a 10000 ms read timeout.
 */
package com.tallaren.mango.haystack.vo;

import com.tallaren.mango.haystack.rt.HaystackDataSourceRT;
import com.tallaren.mango.rest.v2.HaystackDataSourceModel;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of the Haystack data source: the server's uri and login, its timeouts (ms) and the poll
 * period, with their validation, event types and serialization.
 */
public class HaystackDataSourceVO extends DataSourceVO<HaystackDataSourceVO> {

	/**
	 * With updatePeriods it gives the poll period, so the defaults MINUTES and 1 mean once a
	 * minute. validate accepts only ids known to Common.TIME_PERIOD_CODES.
	 */
	private int updatePeriodType = Common.TimePeriods.MINUTES;
	@JsonProperty
	private int updatePeriods = 1;
	@JsonProperty
	private boolean quantize;
	@JsonProperty
	private String uri;
	@JsonProperty
	private String username;
	@JsonProperty
	private String password;
	/**
	 * Both timeouts are in ms, and validate rejects only negatives, so 0 passes.
	 */
	@JsonProperty
	private int connectTimeout = 5000;
	@JsonProperty
	private int readTimeout = 10000;

	@Override
	public HaystackDataSourceRT createDataSourceRT() {
		return new HaystackDataSourceRT(this);
	}

	@Override
	public HaystackPointLocatorVO createPointLocator() {
		return new HaystackPointLocatorVO();
	}

	@Override
	public TranslatableMessage getConnectionDescription() {
		return new TranslatableMessage("common.default", uri);
	}

	@Override
	public HaystackDataSourceModel asModel() {
		return new HaystackDataSourceModel(this);
	}

	/**
	 * Each failed check adds a message keyed by its field name, so one call reports every bad
	 * field at once. isBlank treats null, empty and whitespace-only alike, so a uri of " " is
	 * refused.
	 */
	@Override
	public void validate(ProcessResult response) {
		super.validate(response);
		if (!Common.TIME_PERIOD_CODES.isValidId(updatePeriodType))
			response.addContextualMessage("updatePeriodType", "validate.invalidValue");
		// The period count must be at least 1, so 0 and any negative count are refused.
		if (updatePeriods <= 0)
			response.addContextualMessage("updatePeriods", "validate.greaterThanZero");
		if (StringUtils.isBlank(uri))
			response.addContextualMessage("uri", "validate.required");
		if (connectTimeout < 0)
			response.addContextualMessage("connectTimeout", "validate.cannotBeNegative");
		if (readTimeout < 0)
			response.addContextualMessage("readTimeout", "validate.cannotBeNegative");
	}

	//
	// Event types: the ids are the ones HaystackDataSourceRT raises
	//
	private static final int POLL_ABORTED_EVENT = 4;
	/**
	 * Maps each event id to the name used in export and is returned by getEventCodes. It is filled
	 * once, in the static block below.
	 */
	private static final ExportCodes EVENT_CODES = new ExportCodes();

	static {
		EVENT_CODES.addElement(HaystackDataSourceRT.DATA_SOURCE_EXCEPTION_EVENT, "DATA_SOURCE_EXCEPTION");
		EVENT_CODES.addElement(HaystackDataSourceRT.SET_POINT_FAILURE_EVENT, "SET_POINT_FAILURE");
		EVENT_CODES.addElement(HaystackDataSourceRT.POINT_READ_ERROR_EVENT, "POINT_READ_ERROR");
		// This id is kept on this class, not the runtime class, and getPollAbortedExceptionEventId
		// returns the same value.
		EVENT_CODES.addElement(POLL_ABORTED_EVENT, "POLL_ABORTED");
	}

	/**
	 * Uses the same ids as EVENT_CODES, so each exported code has a matching event type. The
	 * poll-aborted type comes from the inherited createPollAbortedEventType.
	 */
	@Override
	protected void addEventTypes(List<EventTypeVO> ets) {
		ets.add(createEventType(HaystackDataSourceRT.DATA_SOURCE_EXCEPTION_EVENT,
				new TranslatableMessage("event.ds.dataSource")));
		ets.add(createEventType(HaystackDataSourceRT.SET_POINT_FAILURE_EVENT,
				new TranslatableMessage("event.ds.setPoint")));
		ets.add(createEventType(HaystackDataSourceRT.POINT_READ_ERROR_EVENT,
				new TranslatableMessage("event.ds.pointRead")));
		ets.add(createPollAbortedEventType(POLL_ABORTED_EVENT));
	}

	@Override
	public ExportCodes getEventCodes() {
		return EVENT_CODES;
	}

	@Override
	public int getPollAbortedExceptionEventId() {
		return POLL_ABORTED_EVENT;
	}

	public int getUpdatePeriodType() {
		return updatePeriodType;
	}

	public void setUpdatePeriodType(int updatePeriodType) {
		this.updatePeriodType = updatePeriodType;
	}

	public int getUpdatePeriods() {
		return updatePeriods;
	}

	public void setUpdatePeriods(int updatePeriods) {
		this.updatePeriods = updatePeriods;
	}

	public boolean isQuantize() {
		return quantize;
	}

	public void setQuantize(boolean quantize) {
		this.quantize = quantize;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	//
	// Serialization
	//
	private static final long serialVersionUID = -1;
	/**
	 * Written first by writeObject. readObject reads the fields only when it finds 1, and then in
	 * exactly the order writeObject wrote them; a stream with any other number leaves them unread.
	 */
	private static final int version = 1;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		out.writeInt(updatePeriodType);
		out.writeInt(updatePeriods);
		out.writeBoolean(quantize);
		// The three strings go through SerializationHelper's safe UTF pair, and readObject must
		// read them back with readSafeUTF in the same order: uri, username, password.
		SerializationHelper.writeSafeUTF(out, uri);
		SerializationHelper.writeSafeUTF(out, username);
		SerializationHelper.writeSafeUTF(out, password);
		out.writeInt(connectTimeout);
		out.writeInt(readTimeout);
	}

	private void readObject(ObjectInputStream in) throws IOException {
		int ver = in.readInt();
		if (ver == 1) {
			updatePeriodType = in.readInt();
			updatePeriods = in.readInt();
			quantize = in.readBoolean();
			uri = SerializationHelper.readSafeUTF(in);
			username = SerializationHelper.readSafeUTF(in);
			password = SerializationHelper.readSafeUTF(in);
			connectTimeout = in.readInt();
			readTimeout = in.readInt();
		}
	}

	@Override
	public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
		super.jsonWrite(writer);
		// Added after the superclass's JSON because the field carries no @JsonProperty.
		writeUpdatePeriodType(writer, updatePeriodType);
	}

	@Override
	public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
		super.jsonRead(reader, jsonObject);
		// A null result keeps the current value, MINUTES on a new VO. The test config gives this
		// field as the code SECONDS.
		Integer value = readUpdatePeriodType(jsonObject);
		if (value != null)
			updatePeriodType = value;
	}
}

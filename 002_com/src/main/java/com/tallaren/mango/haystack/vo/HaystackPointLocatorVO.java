/*
 * Holds a Haystack point's record id and data type, checks them in validate, and creates the
 * runtime locator and REST model. The id is kept without "@" and shown with it, so temp1 is
 * described as @temp1. The data type defaults to NUMERIC. It is carried in JSON by writeDataType
 * and readDataType rather than by a @JsonProperty, and in Java serialization after the id.
 */
package com.tallaren.mango.haystack.vo;

import com.tallaren.mango.haystack.rt.HaystackPointLocatorRT;
import com.tallaren.mango.rest.v2.HaystackPointLocatorModel;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.AbstractPointLocatorVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Locates a point's value in the Haystack record with the ref id (without its "@"); the point is read
 * from the record's curVal and set by writing history to it.
 */
public class HaystackPointLocatorVO extends AbstractPointLocatorVO<HaystackPointLocatorVO> implements JsonSerializable {

	@JsonProperty
	private String id;
	/**
	 * jsonRead passes DataTypes.IMAGE to readDataType, the same type that validate excludes.
	 */
	private int dataTypeId = DataTypes.NUMERIC;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int getDataTypeId() {
		return dataTypeId;
	}

	public void setDataTypeId(int dataTypeId) {
		this.dataTypeId = dataTypeId;
	}

	@Override
	public TranslatableMessage getConfigurationDescription() {
		return new TranslatableMessage("common.default", "@" + id);
	}

	/**
	 * Always settable. The test sets a point and then finds the value in the record's history.
	 */
	@Override
	public boolean isSettable() {
		return true;
	}

	@Override
	public HaystackPointLocatorRT createRuntime() {
		return new HaystackPointLocatorRT(this);
	}

	@Override
	public void validate(ProcessResult response, DataPointVO dpvo, DataSourceVO<?> dsvo) {
		// A null dsvo also fails instanceof and so gets the data source message. Independently,
		// isBlank rejects null, empty and whitespace ids.
		if (!(dsvo instanceof HaystackDataSourceVO))
			response.addContextualMessage("dataSourceId", "dpEdit.validate.invalidDataSourceType");
		if (StringUtils.isBlank(id))
			response.addContextualMessage("id", "validate.required");
		// The data source coerces Haystack values to the four plain data types only
		if (!DataTypes.CODES.isValidId(dataTypeId, DataTypes.IMAGE))
			response.addContextualMessage("dataTypeId", "validate.invalidValue");
	}

	@Override
	public HaystackPointLocatorModel asModel() {
		return new HaystackPointLocatorModel(this);
	}

	private static final long serialVersionUID = -1;
	private static final int version = 1;

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		SerializationHelper.writeSafeUTF(out, id);
		out.writeInt(dataTypeId);
	}

	/**
	 * Reads only version 1, in writeObject's order: id, then dataTypeId.
	 */
	private void readObject(ObjectInputStream in) throws IOException {
		int ver = in.readInt();
		if (ver == 1) {
			id = SerializationHelper.readSafeUTF(in);
			dataTypeId = in.readInt();
		}
	}

	@Override
	public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
		// Writes only the data type by hand, because id is the field that carries @JsonProperty.
		writeDataType(writer);
	}

	@Override
	public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
		dataTypeId = readDataType(jsonObject, DataTypes.IMAGE);
	}
}

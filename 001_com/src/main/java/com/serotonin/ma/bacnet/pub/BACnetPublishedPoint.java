/*
 * Describes how one published data point appears as a BACnet object: its instance number, object
 * name and object type id, plus a transient live BACnetObject. A default object type is derived
 * from the point's data type and settable flag, and isObjectTypeValid checks any chosen type
 * against those same two facts. The type travels as a numeric id in Java serialization but as a
 * type name in JSON. readObject accepts two stream layouts, and for the older one, which lacked
 * the type id, it derives the type from the stored data point at load time.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BACnetPublishedPoint extends PublishedPointVO {
	/**
	 * The JSON library reads and writes instanceNumber and objectName directly. objectTypeId has
	 * no annotation and is converted to and from a name by hand in jsonWrite and jsonRead.
	 */
	@JsonProperty
    private int instanceNumber;
	@JsonProperty
    private String objectName;
    /**
     * Numeric BACnet object type id. The REST model stores -1 here when it is given an unknown
     * type name.
     */
    private int objectTypeId;
    
    /**
     * Runtime object only. It is transient and writeObject skips it, so after deserialization it
     * is null until localObject(BACnetObject) sets it again.
     */
    private transient BACnetObject localObject;

    private static final long serialVersionUID = -1;
    /**
     * Stream format number written first by writeObject; readObject branches on it.
     */
    private static final int version = 2;

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public BACnetObject localObject() {
        return localObject;
    }

    public void localObject(BACnetObject localObject) {
        this.localObject = localObject;
    }

    public int getObjectTypeId() {
        return objectTypeId;
    }
    public void setObjectTypeId(int objectTypeId) {
        this.objectTypeId = objectTypeId;
    }
    
    /**
     * When no point is passed, loads one using getDataPointId(). Returns null if that lookup finds
     * nothing; otherwise maps the locator's data type and settable flag.
     */
    private ObjectType getObjectType(DataPointVO p) {
        if (p == null)
            p = DataPointDao.getInstance().getDataPoint(getDataPointId(), false);
        if (p == null)
            return null;
        return getObjectType(p.getPointLocator().getDataTypeId(), p.getPointLocator().isSettable());
    }

    /**
     * Chooses the default type. For binary, multistate and numeric points, settable gives the
     * Value variant and read-only gives the Input variant; for example, a settable numeric point
     * gives analogValue and a read-only one gives analogInput. Alphanumeric is
     * characterstringValue either way. An image point throws UnsupportedOperationException, and
     * any other id throws ShouldNeverHappenException.
     */
    private static ObjectType getObjectType(int dataTypeId, boolean settable) {
        if (dataTypeId == DataTypes.BINARY) {
            if (settable)
                return ObjectType.binaryValue;
            return ObjectType.binaryInput;
        }
        if (dataTypeId == DataTypes.MULTISTATE) {
            if (settable)
                return ObjectType.multiStateValue;
            return ObjectType.multiStateInput;
        }
        if (dataTypeId == DataTypes.NUMERIC) {
            if (settable)
                return ObjectType.analogValue;
            return ObjectType.analogInput;
        }
        if (dataTypeId == DataTypes.ALPHANUMERIC)
            return ObjectType.characterstringValue;
        if (dataTypeId == DataTypes.IMAGE)
            throw new UnsupportedOperationException("Image points not supported in BACnet publisher");
        throw new ShouldNeverHappenException("Unknown data type: "+ dataTypeId);
    }

    /**
     * Looser than the default mapping. Input types accept a point whether or not it is settable,
     * Value types require settable, and the analog types also accept multistate points. For
     * example, a read-only multistate point is valid as multiStateInput or analogInput but not as
     * analogValue. Any type id not listed, such as -1, returns false.
     */
    public boolean isObjectTypeValid(int objectType, int dataTypeId, boolean settable) {
        if (objectType == ObjectType.multiStateValue.intValue())
            return dataTypeId == DataTypes.MULTISTATE && settable;
        if (objectType == ObjectType.multiStateInput.intValue())
            return dataTypeId == DataTypes.MULTISTATE;
        if (objectType == ObjectType.analogValue.intValue())
            return (dataTypeId == DataTypes.MULTISTATE || dataTypeId == DataTypes.NUMERIC) && settable;
        if (objectType == ObjectType.analogInput.intValue())
            return (dataTypeId == DataTypes.MULTISTATE || dataTypeId == DataTypes.NUMERIC);
        if (objectType == ObjectType.binaryValue.intValue())
            return dataTypeId == DataTypes.BINARY && settable;
        if (objectType == ObjectType.binaryInput.intValue())
            return dataTypeId == DataTypes.BINARY;
        if (objectType == ObjectType.characterstringValue.intValue())
            return dataTypeId == DataTypes.ALPHANUMERIC;
        return false;
    }

    //
    // /
    // / Serialization
    // /
    //
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The write order must match the version 2 branch of readObject: version, instance number,
        // type id, then name.
        out.writeInt(version);
        out.writeInt(instanceNumber);
        out.writeInt(objectTypeId);
        SerializationHelper.writeSafeUTF(out, objectName);
    }

    /**
     * Reads only this class's fields. For a version other than 1 or 2, nothing more is read and
     * the fields keep their defaults: 0, 0 and null.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();

        // Switch on the version of the class so that version changes can be
        // elegantly handled.
        if (ver == 1) {
            // Version 1 streams had no type id, and the name came directly after the instance
            // number.
            instanceNumber = in.readInt();
            objectName = SerializationHelper.readSafeUTF(in);
            // Derives the type from the stored data point. If the point is missing (a null result
            // makes intValue throw), holds an image or unknown type, or the lookup itself fails,
            // analogInput is used instead.
            try {
                objectTypeId = getObjectType(null).intValue();
            }
            catch (Exception e) {
                objectTypeId = ObjectType.analogInput.intValue();
            }
        }
        else if (ver == 2) {
            instanceNumber = in.readInt();
            objectTypeId = in.readInt();
            objectName = SerializationHelper.readSafeUTF(in);
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        // Writes the inherited fields first, then the type as its name rather than the numeric id.
        super.jsonWrite(writer);
        writer.writeEntry("objectType", ObjectType.nameForId(objectTypeId));
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // Runs first so the inherited fields, which getDataPointId() relies on, are filled before
        // the fallback below looks up the point.
        super.jsonRead(reader, jsonObject);

        String s = jsonObject.getString("objectType");
        // A name that is present must be a known type, or the import fails with a translatable
        // error. When the key is absent, the type falls back to the default for the referenced
        // data point.
        if (s != null) {
            ObjectType type = ObjectType.forName(s);
            if (type == null)
                throw new TranslatableJsonException("mod.bacnet.pub.unknownObjectType", s);
            objectTypeId = type.intValue();
        }
        else
            objectTypeId = this.getObjectType(null).intValue();
    }

    @Override
    public AbstractPublishedPointModel<?> asModel() {
        return new BACnetPublishedPointModel(this);
    }
}

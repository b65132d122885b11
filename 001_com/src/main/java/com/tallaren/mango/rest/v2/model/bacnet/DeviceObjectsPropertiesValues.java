package com.tallaren.mango.rest.v2.model.bacnet;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.m2m2.i18n.ProcessResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the list of properties and values and the remote device number that you want to get.  This is used so that multiple
 *  objects from the same device can read or write multiple properties in one request.
 *
 */
public class DeviceObjectsPropertiesValues {

    private int remoteDeviceNumber;

    private List<ObjectPropertiesValues> objects;


    public int getRemoteDeviceNumber() {
        return remoteDeviceNumber;
    }

    public void setRemoteDeviceNumber(int remoteDeviceNumber) {
        this.remoteDeviceNumber = remoteDeviceNumber;
    }

    public List<ObjectPropertiesValues> getObjects() {
        return objects;
    }

    public void setObjects(List<ObjectPropertiesValues> objects) {
        this.objects = objects;
    }

    /**
     * Validate that the remote device number is not negative and that the objects list is set and each object is valid
     * @param response
     */
    public void validate(ProcessResult response) {
        if(this.remoteDeviceNumber < 0)
            response.addContextualMessage("remoteDeviceNumber", "validate.cannotBeNegative");

        if(this.objects == null)
            response.addContextualMessage("objects", "validate.invalidValue");
        else {
            for(ObjectPropertiesValues ref : this.objects)
                ref.validate(response);
        }
    }

    /**
     * Insert the values I read into the list being returned
     * @param oid
     * @param pid
     * @param pin
     * @param value
     */
    public void update(ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger pin, Encodable value) {
        ObjectPropertiesValues object = null;

        if(objects != null) {
            for(ObjectPropertiesValues o : objects) {
                if(o.getOid().equals(oid)) {
                    object = o;
                    break;
                }
            }
        }else {
            objects = new CopyOnWriteArrayList<>();
        }

        if(object == null) {
            object = new ObjectPropertiesValues();
            objects.add(object);
            object.setOid(oid);
        }

        object.update(pid, pin, value);
    }


    public static class ObjectPropertiesValues{

        private ObjectIdentifier oid;
        private List<PropertyValue> properties;

        /**
         * @return the oid
         */
        public ObjectIdentifier getOid() {
            return oid;
        }

        /**
         * Update the property list with the read/write you just performed
         * @param pid
         * @param pin
         * @param value
         */
        public void update(PropertyIdentifier pid, UnsignedInteger pin, Encodable value) {

            PropertyValue property = null;

            if(properties == null) {
                properties = new CopyOnWriteArrayList<>();
            }

            if(pin == null)
                property = new PropertyValue(pid, value);
            else
                property = new PropertyValue(pid, pin, value, null);

            properties.add(property);

        }

        /**
         * @param oid the oid to set
         */
        public void setOid(ObjectIdentifier oid) {
            this.oid = oid;
        }

        /**
         * @return the properties
         */
        public List<PropertyValue> getProperties() {
            return properties;
        }

        /**
         * @param properties the properties to set
         */
        public void setProperties(List<PropertyValue> properties) {
            this.properties = properties;
        }

        /**
         * Validate that the object id is not null and that the properties and property id's are non null
         * @param response
         */
        public void validate(ProcessResult response) {
            if(this.oid == null)
                response.addContextualMessage("oid", "validate.invalidValue");
            if(this.properties == null)
                response.addContextualMessage("properties", "validate.invalidValue");
            else {
                for(PropertyValue ref : this.properties) {
                    if(ref.getPropertyIdentifier() == null)
                        response.addContextualMessage("properties", "validate.invalidValue");
                }
            }
        }
    }

}

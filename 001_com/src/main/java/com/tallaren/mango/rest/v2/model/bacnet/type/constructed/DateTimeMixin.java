/*
 * Mix-in for DateTime that names the constructor parameters "date" and "time" for Jackson and adds
 * the "javaType" class-name property. Being abstract, the mix-in itself is never instantiated.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;

@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public abstract class DateTimeMixin extends DateTime {

    public DateTimeMixin(@JsonProperty("date") Date date,
            @JsonProperty("time") Time time) {
        super(date, time);
    }
}

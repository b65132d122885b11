/*
 * Jackson mix-in for DateRange: the annotated constructor maps "startDate" and "endDate" onto the
 * DateRange constructor with the same signature, and "javaType" carries the concrete class name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.primitive.Date;

@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public class DateRangeMixin extends DateRange {

    @JsonCreator
    public DateRangeMixin(@JsonProperty("startDate") Date startDate,
            @JsonProperty("endDate") Date endDate) {
        super(startDate, endDate);
    }

}

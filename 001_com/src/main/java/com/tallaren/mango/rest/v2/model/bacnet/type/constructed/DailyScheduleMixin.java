/*
 * Jackson mix-in for DailySchedule: its annotated constructor tells Jackson to build the schedule
 * from a "daySchedule" sequence of TimeValue entries, passed straight to the DailySchedule
 * constructor, while "javaType" carries the class name.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeValue;

@JsonTypeInfo(property = "javaType", use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, visible = true)
public abstract class DailyScheduleMixin extends DailySchedule {

    @JsonCreator
    public DailyScheduleMixin(@JsonProperty("daySchedule") SequenceOf<TimeValue> daySchedule) {
        super(daySchedule);
    }
}

/*
 * Wraps an EventRange so its alarm level and named range can be read and written as bean
 * properties, with every accessor delegating straight to the wrapped object.
 */
package com.tallaren.mango.rest.v2.excelreports.model;

import com.tallaren.mango.excelreports.vo.EventRange;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

public class EventRangeModel extends AbstractRestModel<EventRange> {

    /**
     * The no-argument form starts from a fresh EventRange, so the setters can fill it.
     */
    public EventRangeModel() {
        super(new EventRange());
    }

    public EventRangeModel(EventRange data) {
        super(data);
    }

    public AlarmLevels getLevel() {
        return data.getLevel();
    }

    public void setLevel(AlarmLevels level) {
        data.setLevel(level);
    }

    public String getNamedRange() {
        return data.getNamedRange();
    }

    public void setNamedRange(String namedRange) {
        data.setNamedRange(namedRange);
    }

}

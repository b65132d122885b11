/*
 * REST view of a Haystack data source that reads and writes straight through to the wrapped value
 * object, so setting a property on the model changes that object at once. The no-argument
 * constructor starts from a fresh default object, so the model can be created empty and then
 * filled through its setters. Poll timing is exposed as a single pollPeriod value, converted to
 * and from the object's separate period count and period type.
 */
package com.tallaren.mango.rest.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.haystack.vo.HaystackDataSourceVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataSource.AbstractDataSourceModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriod;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.TimePeriodType;

public class HaystackDataSourceModel extends AbstractDataSourceModel<HaystackDataSourceVO> {

    public HaystackDataSourceModel(HaystackDataSourceVO data) {
        super(data);
    }

    public HaystackDataSourceModel() {
        super(new HaystackDataSourceVO());
    }

    @JsonGetter("pollPeriod")
    public TimePeriod getPollPeriod() {
        return new TimePeriod(data.getUpdatePeriods(), TimePeriodType.convertTo(data.getUpdatePeriodType()));
    }

    @JsonSetter("pollPeriod")
    public void setPollPeriod(TimePeriod pollPeriod) {
        // The count and the type are written separately; the type goes through convertFrom,
        // matching the convertTo used by the getter.
        data.setUpdatePeriods(pollPeriod.getPeriods());
        data.setUpdatePeriodType(TimePeriodType.convertFrom(pollPeriod.getType()));
    }

    public boolean isQuantize() {
        return data.isQuantize();
    }

    public void setQuantize(boolean quantize) {
        data.setQuantize(quantize);
    }

    public String getUri() {
        return data.getUri();
    }

    public void setUri(String uri) {
        data.setUri(uri);
    }

    public String getUsername() {
        return data.getUsername();
    }

    public void setUsername(String username) {
        data.setUsername(username);
    }

    public String getPassword() {
        return data.getPassword();
    }

    public void setPassword(String password) {
        data.setPassword(password);
    }

    public int getConnectTimeout() {
        return data.getConnectTimeout();
    }

    public void setConnectTimeout(int connectTimeout) {
        data.setConnectTimeout(connectTimeout);
    }

    public int getReadTimeout() {
        return data.getReadTimeout();
    }

    public void setReadTimeout(int readTimeout) {
        data.setReadTimeout(readTimeout);
    }
}

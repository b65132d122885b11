package com.tallaren.mango.rest.v2;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.tallaren.mango.haystack.HaystackPointLocatorModelDefinition;
import com.tallaren.mango.haystack.vo.HaystackPointLocatorVO;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

/**
 * REST view of a HaystackPointLocatorVO: the record's ref id and the data type by its code.
 */
public class HaystackPointLocatorModel extends PointLocatorModel<HaystackPointLocatorVO> {

    public HaystackPointLocatorModel() {
        super(new HaystackPointLocatorVO());
    }

    public HaystackPointLocatorModel(HaystackPointLocatorVO data) {
        super(data);
    }

    @JsonGetter("id")
    public String getId() {
        return data.getId();
    }

    @JsonSetter("id")
    public void setId(String id) {
        data.setId(id);
    }

    /**
     * An unknown code sets the id -1, which validation rejects.
     */
    @JsonSetter("dataType")
    public void setDataType(String dataType) {
        data.setDataTypeId(DataTypes.CODES.getId(dataType));
    }

    @Override
    public String getTypeName() {
        return HaystackPointLocatorModelDefinition.TYPE_NAME;
    }
}

package com.serotonin.m2m2.vo.dataSource;

import java.io.IOException;

import com.serotonin.json.JsonException;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableJsonException;

/** Stand-in core: the base of the point locators, with the JSON of the data type. */
public abstract class AbstractPointLocatorVO<VO extends AbstractPointLocatorVO<VO>> implements PointLocatorVO<VO> {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean isRelinquishable() {
        return false;
    }

    protected void writeDataType(ObjectWriter writer) throws IOException, JsonException {
        writer.writeEntry("dataType", DataTypes.CODES.getCode(getDataTypeId()));
    }

    /** The data type of the JSON; it must be there and not among the excluded ones. */
    protected int readDataType(JsonObject json, int... excludeIds) throws JsonException {
        String text = json.getString("dataType");
        if (text == null)
            throw new TranslatableJsonException("emport.error.missing", "dataType",
                    DataTypes.CODES.getCodeList(excludeIds));
        int id = DataTypes.CODES.getId(text, excludeIds);
        if (id == -1)
            throw new TranslatableJsonException("emport.error.invalid", "dataType", text,
                    DataTypes.CODES.getCodeList(excludeIds));
        return id;
    }
}

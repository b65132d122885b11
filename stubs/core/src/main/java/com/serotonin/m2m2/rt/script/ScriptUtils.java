package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

/** Stand-in core: turns a script's values into point values. */
public class ScriptUtils {
    public static DataValue coerce(Object input, int toDataTypeId) throws ResultTypeException {
        if (input instanceof DataValue)
            return (DataValue) input;
        if (input == null)
            return null;
        switch (toDataTypeId) {
        case DataTypes.BINARY:
            if (input instanceof Boolean)
                return new BinaryValue((Boolean) input);
            break;
        case DataTypes.MULTISTATE:
            if (input instanceof Number)
                return new MultistateValue(((Number) input).intValue());
            break;
        case DataTypes.NUMERIC:
            if (input instanceof Number)
                return new NumericValue(((Number) input).doubleValue());
            break;
        case DataTypes.ALPHANUMERIC:
            return new AlphanumericValue(input.toString());
        }
        throw new ResultTypeException(new TranslatableMessage("event.script.convertError", input, toDataTypeId));
    }
}

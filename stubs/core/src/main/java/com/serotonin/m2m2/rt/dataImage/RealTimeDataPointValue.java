package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.vo.DataPointVO;

/** Stand-in core: what the real-time cache tells of a running point at one moment. */
public class RealTimeDataPointValue {
    private final DataPointVO vo;
    private final int dataTypeId;
    private final PointValueTime value;
    private final boolean unreliable;

    public RealTimeDataPointValue(DataPointRT rt) {
        this.vo = rt.getVO();
        this.dataTypeId = rt.getDataTypeId();
        this.value = rt.getPointValue();
        this.unreliable = Boolean.TRUE.equals(rt.getAttribute(DataPointRT.ATTR_UNRELIABLE));
    }

    public String getXid() {
        return vo.getXid();
    }

    public String getDeviceName() {
        return vo.getDeviceName();
    }

    public String getPointName() {
        return vo.getName();
    }

    /** The type of the point's data source. */
    public String getPointType() {
        return vo.getDataSourceTypeName();
    }

    public String getReadPermission() {
        return vo.getReadPermission();
    }

    public String getSetPermission() {
        return vo.getSetPermission();
    }

    public long getTimestamp() {
        return value == null ? 0 : value.getTime();
    }

    public String getStatus() {
        return unreliable ? "UNRELIABLE" : "OK";
    }

    /**
     * This stub joins the value's string form and the point's unit, unlike the Mango core, which
     * renders the value through the point's text renderer.
     */
    public String getRenderedValue() {
        if (value == null)
            return "";
        return value.getValue() + (vo.getUnit() == null ? "" : " " + vo.getUnit());
    }

    public PointValueTime getRealTimeValue() {
        return value;
    }

    public int getDataTypeId() {
        return dataTypeId;
    }

    public String getUnit() {
        return vo.getUnit();
    }
}

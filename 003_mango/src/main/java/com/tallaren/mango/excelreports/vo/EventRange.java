package com.tallaren.mango.excelreports.vo;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.rt.event.AlarmLevels;

import java.io.IOException;
import java.util.List;
import java.util.Set;

//TODO validate
public class EventRange implements JsonSerializable {
    
    /**
     * Alarm level paired with a named range in the report template workbook.
     */
    private AlarmLevels level;
    /**
     * Name of the workbook range. validate receives the workbook's available ranges and a set of
     * ranges already in use.
     */
    private String namedRange;
    
    public AlarmLevels getLevel() {
        return level;
    }
    public void setLevel(AlarmLevels level) {
        this.level = level;
    }
    public String getNamedRange() {
        return namedRange;
    }
    public void setNamedRange(String namedRange) {
        this.namedRange = namedRange;
    }

    
    //Need to validate level
    //Need to validate range exists
    public void validate(ProcessResult response, String prefix, int index, List<String> availableNamedRanges, Set<String> usedNamedRanges){

    }
    
    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
  
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
    
    }
    
    
}

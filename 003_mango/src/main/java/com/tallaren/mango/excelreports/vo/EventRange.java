/*
 * Pairs an alarm level with a named range in a spreadsheet template, and can check, write and read
 * that pair. validate reports problems into a ProcessResult and uses a caller-supplied set of
 * ranges that are already taken. The JSON methods store the level by its code. Java serialization
 * writes a version number, followed by the level code and the range name.
 */
package com.tallaren.mango.excelreports.vo;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.rt.event.AlarmLevels;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class EventRange implements JsonSerializable, Serializable {
    
    private AlarmLevels level;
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

    
    /**
     * Field paths take the form prefix.events[index]. For example, prefix "timeSeries[1]" with
     * index 2 gives "timeSeries[1].events[2].level". A range that is empty or not in
     * availableNamedRanges is reported as missing. Otherwise, Set.add returning false means an
     * earlier call already claimed that range, so the first claimant keeps it and every later one
     * is reported.
     */
    public void validate(ProcessResult response, String prefix, int index, List<String> availableNamedRanges, Set<String> usedNamedRanges){
        String eventPrefix = prefix + ".events[" + index + "]";
        if(level == null)
            response.addContextualMessage(eventPrefix + ".level", "validate.invalidValue");
        if(StringUtils.isEmpty(namedRange) || !availableNamedRanges.contains(namedRange))
            response.addContextualMessage(eventPrefix + ".namedRange", "excelreports.validate.rangeDoesNotExist");
        else if(!usedNamedRanges.add(namedRange))
            response.addContextualMessage(eventPrefix + ".namedRange", "excelreports.validate.rangeAlreadyAssigned", namedRange);
    }
    
    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        // Writes the level code, or null when no level is set.
        writer.writeEntry("level", level == null ? null : level.getCode());
        writer.writeEntry("namedRange", namedRange);
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // A missing level key leaves the current level as it was; a present but unknown code is
        // rejected, and the error lists the valid codes.
        String text = jsonObject.getString("level");
        if(text != null) {
            level = AlarmLevels.fromCode(text);
            if(level == null)
                throw new TranslatableJsonException("emport.error.invalid", "level", text, AlarmLevels.CODES.getCodeList());
        }
        namedRange = jsonObject.getString("namedRange");
    }
    
    /**
     * The UID is fixed, and differences between stream layouts are handled by the version int
     * written first.
     */
    private static final long serialVersionUID = -1L;
    private static final int version = 1;
    
    /**
     * Layout is the int version, then the level code and namedRange as nullable UTF strings;
     * readObject must read them back in this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        SerializationHelper.writeSafeUTF(out, level == null ? null : level.getCode());
        SerializationHelper.writeSafeUTF(out, namedRange);
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        // A stream with any other version number is read no further, and both fields stay null.
        if(ver == 1) {
            String text = SerializationHelper.readSafeUTF(in);
            level = text == null ? null : AlarmLevels.fromCode(text);
            namedRange = SerializationHelper.readSafeUTF(in);
        }
    }
    
    
}

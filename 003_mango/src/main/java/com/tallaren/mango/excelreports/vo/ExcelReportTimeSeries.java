/*
 * Holds one time-series definition of an Excel report: a date range given either as a relative
 * window counted back from now or as fixed start and finish timestamps, a rollup, a target named
 * range, and lists of point and event ranges. validate checks the settings into a ProcessResult
 * and passes the series position to each PointRange and EventRange, while a caller-owned set of
 * used named ranges is filled as series are checked in turn. jsonWrite and jsonRead turn the
 * integer codes into text codes through ExportCodes tables, and writeObject and readObject keep a
 * versioned binary form. computeStartTimestamp and computeFinishTimestamp resolve the window
 * against the current clock in a given zone.
 */
package com.tallaren.mango.excelreports.vo;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * JSON and Java serialization are both written by hand, so a new field has to be added to
 * jsonWrite, jsonRead, writeObject and readObject, with the same binary order in the last two.
 */
public class ExcelReportTimeSeries implements JsonSerializable, Serializable {

    public static final int DATE_RANGE_TYPE_RELATIVE = 1;
    public static final int DATE_RANGE_TYPE_SPECIFIC = 2;
    public static final int DATE_RANGE_TYPE_NOT_SPECIFIED = 3;

    /**
     * Maps each range type id to the text code used in JSON; isValidId in validate and getId in
     * jsonRead both go through it, so an id missing here is rejected on both paths.
     */
    public static final ExportCodes DATE_RANGE_TYPES = new ExportCodes();
    static {
        DATE_RANGE_TYPES.addElement(DATE_RANGE_TYPE_RELATIVE, "RELATIVE");
        DATE_RANGE_TYPES.addElement(DATE_RANGE_TYPE_SPECIFIC, "SPECIFIC");
        DATE_RANGE_TYPES.addElement(DATE_RANGE_TYPE_NOT_SPECIFIED, "NOT_SPECIFIED");
    }

    public static final int RELATIVE_DATE_TYPE_PREVIOUS = 1;
    public static final int RELATIVE_DATE_TYPE_PAST= 2;
    public static final int RELATIVE_DATE_TYPE_CURRENT = 3;
    public static final int RELATIVE_DATE_TYPE_AGO = 4;

    /**
     * Text codes for the four relative types; jsonRead treats a getId result of -1 as an unknown
     * code and throws.
     */
    public static final ExportCodes DATE_RELATIVE_TYPES = new ExportCodes();
    static {
        DATE_RELATIVE_TYPES.addElement(RELATIVE_DATE_TYPE_PREVIOUS, "PREVIOUS");
        DATE_RELATIVE_TYPES.addElement(RELATIVE_DATE_TYPE_PAST, "PAST");
        DATE_RELATIVE_TYPES.addElement(RELATIVE_DATE_TYPE_CURRENT, "CURRENT");
        DATE_RELATIVE_TYPES.addElement(RELATIVE_DATE_TYPE_AGO, "AGO");
    }

    @JsonProperty
    private String name;
    /**
     * The defaults describe the previous one period of DAYS with no rollup, which is what a series
     * keeps when JSON leaves these keys out.
     */
    private int dateRangeType = DATE_RANGE_TYPE_RELATIVE;
    private int relativeDateType = RELATIVE_DATE_TYPE_PREVIOUS;
    private int periodCount = 1;
    private int periodType = Common.TimePeriods.DAYS;
    /**
     * Read by the compute methods only when dateRangeType is SPECIFIC; for relative ranges they
     * keep whatever was last set and are still written by writeObject and shown by toString.
     */
    private long startTimestamp;
    private long finishTimestamp;
    /**
     * Stores the RollupEnum id, not its name; validate and jsonWrite turn it back into a
     * RollupEnum with convertTo.
     */
    private int rollup = RollupEnum.NONE.getId();
    private int rollupPeriods = 1;
    private int rollupPeriodType = Common.TimePeriods.DAYS;
    @JsonProperty
    private String namedRange;
    @JsonProperty
    private List<PointRange> points;
    @JsonProperty
    private List<EventRange> events = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDateRangeType() {
        return dateRangeType;
    }

    public void setDateRangeType(int dateRangeType) {
        this.dateRangeType = dateRangeType;
    }

    public int getRelativeDateType() {
        return relativeDateType;
    }

    public void setRelativeDateType(int relativeDateType) {
        this.relativeDateType = relativeDateType;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    public int getPeriodType() {
        return periodType;
    }

    public void setPeriodType(int periodType) {
        this.periodType = periodType;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long start) {
        this.startTimestamp = start;
    }

    public long getFinishTimestamp() {
        return finishTimestamp;
    }

    public void setFinishTimestamp(long finish) {
        this.finishTimestamp = finish;
    }

    public int getRollup() {
        return rollup;
    }

    public void setRollup(int rollup) {
        this.rollup = rollup;
    }

    public int getRollupPeriods() {
        return rollupPeriods;
    }

    public void setRollupPeriods(int rollupPeriods) {
        this.rollupPeriods = rollupPeriods;
    }

    public int getRollupPeriodType() {
        return rollupPeriodType;
    }

    public void setRollupPeriodType(int rollupPeriodType) {
        this.rollupPeriodType = rollupPeriodType;
    }

    public String getNamedRange() {
        return namedRange;
    }

    public void setNamedRange(String namedRange) {
        this.namedRange = namedRange;
    }

    public List<PointRange> getPoints() {
        return points;
    }

    public void setPoints(List<PointRange> points) {
        this.points = points;
    }

    public List<EventRange> getEvents() {
        return events;
    }

    public void setEvents(List<EventRange> events) {
        this.events = events;
    }

    /**
     * Adds one contextual message per failed rule and does not stop at the first. Keys are prefix,
     * field and position, so for position 2 a blank name is reported under time-series-name-2.
     * usedNamedRanges is shared by the caller across series and is changed here, so the order in
     * which series are validated decides which one keeps a contested named range.
     */
    public void validate(ProcessResult response, int position, List<String> availableNamedRanges, Set<String> usedNamedRanges, boolean isScheduled, User user) {
        String prefix = "time-series-";
        String postfix = "-" + position;
        if(StringUtils.isEmpty(name)) {
            response.addContextualMessage(prefix + "name" + postfix, "excelreports.validate.nameCannotBeEmpty");
        }
        if (!DATE_RANGE_TYPES.isValidId(dateRangeType)) {
            response.addContextualMessage(prefix + "dateRangeType" + postfix, "excelreports.validate.invalidDateRangeType");
        }
        // Relative fields are checked only for RELATIVE, and start and finish only for SPECIFIC;
        // NOT_SPECIFIED skips both.
        if(dateRangeType == DATE_RANGE_TYPE_RELATIVE) {
            if(!DATE_RELATIVE_TYPES.isValidId(relativeDateType)) {
                response.addContextualMessage(prefix + "relativeDateType" + postfix, "excelreports.validate.invalidRelativeDateType");
            }
            // Every relative type needs periodCount of at least 1; CURRENT with 1 is the current period.
            if(periodCount < 1) {
                response.addContextualMessage(prefix + "periodCount" + postfix, "excelreports.validate.periodCountLessThan1");
            }
            if(!Common.TIME_PERIOD_CODES.isValidId(periodType)){
                response.addContextualMessage(prefix + "periodType" + postfix, "excelreports.validate.invalidTimePeriod");
            }
        } else if(dateRangeType == DATE_RANGE_TYPE_SPECIFIC) {
            // The start must come before the finish.
            if(startTimestamp >= finishTimestamp) {
                response.addContextualMessage(prefix + "startTimestamp" + postfix, "excelreports.validate.invalidDateRange");
                response.addContextualMessage(prefix + "finishTimestamp" + postfix, "excelreports.validate.invalidDateRange");
            }
        }

        // rollupType stays null when the id is unknown and is still passed to each PointRange, so
        // point checks run even after an invalid rollup.
        RollupEnum rollupType = null;
        try {
            rollupType = RollupEnum.convertTo(rollup);
        } catch (Exception e) {
            response.addContextualMessage(prefix + "rollup" + postfix, "excelreports.validate.invalidRollup");
        }

        // Failures of rollupPeriods and rollupPeriodType reuse the invalidRollup key but are filed
        // under their own field names.
        if(rollupPeriods < 1) {
            response.addContextualMessage(prefix + "rollupPeriods" + postfix, "excelreports.validate.invalidRollup");
        }

        if(!Common.TIME_PERIOD_CODES.isValidId(rollupPeriodType)) {
            response.addContextualMessage(prefix + "rollupPeriodType" + postfix, "excelreports.validate.invalidRollup");
        }

        if(isScheduled && dateRangeType == DATE_RANGE_TYPE_NOT_SPECIFIED) {
            response.addContextualMessage(prefix + "dateRangeType" + postfix, "excelreports.validate.dateRangeMustBeSpecified");
        }
        // An empty or null namedRange is allowed and skips the existence check.
        if(!StringUtils.isEmpty(namedRange) && !availableNamedRanges.contains(namedRange)) {
            response.addContextualMessage(prefix + "namedRange" + postfix, "excelreports.validate.rangeDoesNotExist");
        }
        // A name already in the set, whether taken by an earlier series or by a point or event
        // range sharing this set, is flagged here; otherwise a non-empty name is claimed so later
        // checks see it.
        if(usedNamedRanges.contains(namedRange)) {
            response.addContextualMessage(prefix + "namedRange" + postfix, "excelreports.validate.rangeAlreadyAssigned", namedRange);
        }else if (!StringUtils.isEmpty(namedRange)){
            usedNamedRanges.add(namedRange);
        }
        // An empty point list is reported and the loop below then runs over zero entries; each
        // point and event is checked with the series prefix, such as time-series-2, and its own
        // index.
        if (points.isEmpty()) {
            response.addContextualMessage(prefix + "points" + postfix, "excelreports.validate.needPoint");
        }
        for (int i=0; i<points.size(); i++) {
            PointRange range = points.get(i);
            range.validate(response, prefix + position, i, availableNamedRanges, usedNamedRanges, user, rollupType);
        }

        for (int i=0; i<events.size(); i++) {
            EventRange range = events.get(i);
            range.validate(response, prefix + position, i, availableNamedRanges, usedNamedRanges);
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        // name, namedRange, points and events carry @JsonProperty and are not written in this
        // method. Fields that do not apply to the range type are left out, so a NOT_SPECIFIED
        // series writes only its type and the rollup settings.
        writer.writeEntry("dateRangeType", DATE_RANGE_TYPES.getCode(dateRangeType));
        if(dateRangeType == DATE_RANGE_TYPE_RELATIVE) {
            writer.writeEntry("relativeDateType", DATE_RELATIVE_TYPES.getCode(relativeDateType));
            writer.writeEntry("periodType", Common.TIME_PERIOD_CODES.getCode(periodType));
            writer.writeEntry("periodCount", periodCount);

        } else if(dateRangeType == DATE_RANGE_TYPE_SPECIFIC) {

            // new DateTime(long) uses the JVM default zone, and jsonRead rebuilds with the same
            // default, so the components round-trip only while the default zone is unchanged.
            // Milliseconds are dropped: a start of 12:00:00.750 is read back as 12:00:00.000.
            DateTime startDate = new DateTime(startTimestamp);
            writer.writeEntry("startYear", startDate.getYear());
            writer.writeEntry("startMonth", startDate.getMonthOfYear());
            writer.writeEntry("startDay", startDate.getDayOfMonth());
            writer.writeEntry("startHour", startDate.getHourOfDay());
            writer.writeEntry("startMinute", startDate.getMinuteOfHour());
            writer.writeEntry("startSecond", startDate.getSecondOfMinute());

            DateTime finishDate = new DateTime(finishTimestamp);
            writer.writeEntry("finishYear", finishDate.getYear());
            writer.writeEntry("finishMonth", finishDate.getMonthOfYear());
            writer.writeEntry("finishDay", finishDate.getDayOfMonth());
            writer.writeEntry("finishHour", finishDate.getHourOfDay());
            writer.writeEntry("finishMinute", finishDate.getMinuteOfHour());
            writer.writeEntry("finishSecond", finishDate.getSecondOfMinute());
        }

        // The stored id has to be one that RollupEnum.convertTo accepts; validate reports the ids
        // it rejects.
        writer.writeEntry("rollup", RollupEnum.convertTo(rollup).name());
        writer.writeEntry("rollupPeriods", rollupPeriods);
        writer.writeEntry("rollupPeriodType", Common.TIME_PERIOD_CODES.getCode(rollupPeriodType));
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        // A missing key keeps the current value, so on a new object dateRangeType falls back to
        // the field default of RELATIVE.
        String text = jsonObject.getString("dateRangeType");
        if (text != null) {
            dateRangeType = DATE_RANGE_TYPES.getId(text);
            if (dateRangeType == -1)
                throw new TranslatableJsonException("emport.error.invalid", "dateRangeType",
                        text, DATE_RANGE_TYPES.getCodeList());
        }

        if(dateRangeType == DATE_RANGE_TYPE_RELATIVE) {
            text = jsonObject.getString("relativeDateType");
            if(text != null) {
                relativeDateType = DATE_RELATIVE_TYPES.getId(text);
                if(relativeDateType == -1) {
                    throw new TranslatableJsonException("emport.error.invalid", "relativeDateType",
                            text, DATE_RELATIVE_TYPES.getCodeList());
                }
            }
            // periodCount is read only when periodType is present; JSON with a count but no
            // periodType keeps the old count.
            text = jsonObject.getString("periodType");
            if(text != null) {
                periodType = Common.TIME_PERIOD_CODES.getId(text);
                if(periodType == -1) {
                    throw new TranslatableJsonException("emport.error.invalid", "periodType",
                            text, Common.TIME_PERIOD_CODES.getCodeList());
                }
                if(jsonObject.containsKey("periodCount")) {
                    periodCount = jsonObject.getInt("periodCount");
                }
            }
        } else if(dateRangeType == DATE_RANGE_TYPE_SPECIFIC) {
            // All twelve components are needed. The catch turns a NullPointerException raised
            // while reading any of them into the incomplete-range error; a component out of range
            // for DateTime, such as month 13, raises a Joda exception that is not caught here.
            try {
                int startYear = jsonObject.getInt("startYear");
                int startMonth = jsonObject.getInt("startMonth");
                int startDay = jsonObject.getInt("startDay");
                int startHour = jsonObject.getInt("startHour");
                int startMinute = jsonObject.getInt("startMinute");
                int startSecond = jsonObject.getInt("startSecond");
                startTimestamp = new DateTime(startYear, startMonth, startDay, startHour, startMinute, startSecond).getMillis();

                int finishYear = jsonObject.getInt("finishYear");
                int finishMonth = jsonObject.getInt("finishMonth");
                int finishDay = jsonObject.getInt("finishDay");
                int finishHour = jsonObject.getInt("finishHour");
                int finishMinute = jsonObject.getInt("finishMinute");
                int finishSecond = jsonObject.getInt("finishSecond");
                finishTimestamp = new DateTime(finishYear, finishMonth, finishDay, finishHour, finishMinute, finishSecond).getMillis();

            } catch (NullPointerException e) {
                throw new TranslatableJsonException("excelreports.emport.specificRangeIncomplete");
            }
        }

        // rollupPeriods and rollupPeriodType are read only inside this block, so without a rollup
        // key both keep their current values even when the JSON has them.
        text = jsonObject.getString("rollup");
        if (text != null) {
            rollup = RollupEnum.getFromCode(text);
            if (rollup == -1) {
                throw new TranslatableJsonException("emport.error.invalid", "rollup",
                        text, Arrays.toString(RollupEnum.values()));
            }
            if(jsonObject.containsKey("rollupPeriods")) {
                rollupPeriods = jsonObject.getInt("rollupPeriods");
            }
            text = jsonObject.getString("rollupPeriodType");
            if(text != null) {
                rollupPeriodType = Common.TIME_PERIOD_CODES.getId(text);
                if(rollupPeriodType == -1) {
                    throw new TranslatableJsonException("emport.error.invalid", "rollupPeriodType",
                            text, Common.TIME_PERIOD_CODES.getCodeList());
                }
            }
        }

    }

    /**
     * Any type other than SPECIFIC, NOT_SPECIFIED included, is resolved from relativeDateType
     * against the current time in tz. With DAYS and periodCount 3: PAST starts at now minus 3
     * days; CURRENT at truncated now minus 2 days, so a count of 1 starts at the truncated now
     * itself; PREVIOUS and AGO at truncated now minus 3 days.
     */
    public long computeStartTimestamp(DateTimeZone tz) {
        if(dateRangeType == DATE_RANGE_TYPE_SPECIFIC) {
            return startTimestamp;
        }

        switch(relativeDateType) {
            case RELATIVE_DATE_TYPE_PAST:
                return DateUtils.minus(new DateTime().withZone(tz), periodType, periodCount).getMillis();
            case RELATIVE_DATE_TYPE_CURRENT:{
                DateTime dt = DateUtils.truncateDateTime(new DateTime().withZone(tz), periodType);
                return DateUtils.minus(dt, periodType, periodCount - 1).getMillis();
            }
            case RELATIVE_DATE_TYPE_PREVIOUS:
            case RELATIVE_DATE_TYPE_AGO:{
                DateTime date = DateUtils.truncateDateTime(new DateTime().withZone(tz), periodType);
                return DateUtils.minus(date, periodType, periodCount).getMillis();
            }
            default:
                throw new ShouldNeverHappenException("Uknown relative type: " + relativeDateType);
        }
    }

    /**
     * Pairs with computeStartTimestamp: PAST and CURRENT end at now, PREVIOUS at truncated now,
     * and AGO at truncated now minus periodCount - 1 periods. With DAYS and periodCount 3, AGO
     * spans one day, from truncated now minus 3 days to minus 2 days, while PREVIOUS spans all
     * three days up to truncated now. Each method reads the clock itself, so separate calls use
     * slightly different instants.
     */
    public long computeFinishTimestamp(DateTimeZone tz) {
        if(dateRangeType == DATE_RANGE_TYPE_SPECIFIC) {
            return finishTimestamp;
        }
        switch(relativeDateType) {
            case RELATIVE_DATE_TYPE_PAST:
                return new DateTime().withZone(tz).getMillis();
            case RELATIVE_DATE_TYPE_CURRENT:
                return new DateTime().withZone(tz).getMillis();
            case RELATIVE_DATE_TYPE_PREVIOUS:
                return DateUtils.truncateDateTime(new DateTime().withZone(tz), periodType).getMillis();
            case RELATIVE_DATE_TYPE_AGO: {
                DateTime date = DateUtils.truncateDateTime(new DateTime().withZone(tz), periodType);
                return DateUtils.minus(date, periodType, periodCount - 1).getMillis();
            }
            default:
                throw new ShouldNeverHappenException("Uknown relative type: " + relativeDateType);
        }
    }

    /**
     * version is written first by writeObject; readObject fills fields only when it reads 1, and
     * because Java deserialization skips this class's field initializers, any other version leaves
     * every field at 0 or null, events included.
     */
    private static final long serialVersionUID = -1L;
    private static final int version = 1;

    /**
     * The write order here has to match the read order in readObject exactly, starting with the
     * version number.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        SerializationHelper.writeSafeUTF(out, name);
        out.writeInt(dateRangeType);
        out.writeInt(relativeDateType);
        out.writeInt(periodCount);
        out.writeInt(periodType);
        out.writeLong(startTimestamp);
        out.writeLong(finishTimestamp);
        out.writeInt(rollup);
        out.writeInt(rollupPeriods);
        out.writeInt(rollupPeriodType);
        SerializationHelper.writeSafeUTF(out, namedRange);
        out.writeObject(points);
        out.writeObject(events);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int ver = in.readInt();
        if (ver == 1) {
            name = SerializationHelper.readSafeUTF(in);
            dateRangeType = in.readInt();
            relativeDateType = in.readInt();
            periodCount = in.readInt();
            periodType = in.readInt();
            startTimestamp = in.readLong();
            finishTimestamp = in.readLong();
            rollup = in.readInt();
            rollupPeriods = in.readInt();
            rollupPeriodType = in.readInt();
            namedRange = SerializationHelper.readSafeUTF(in);
            // The lists are cast without element checks, so a stream holding other element types
            // fails only when an element is later used.
            points = (List<PointRange>) in.readObject();
            events = (List<EventRange>) in.readObject();
        }
    }

    @Override
    public String toString() {
        // Shows only the stored timestamps in the JVM default zone, not the window the compute
        // methods would produce for a relative range.
        DateTime start = new DateTime(startTimestamp);
        DateTime finish = new DateTime(finishTimestamp);
        StringBuilder builder =  new StringBuilder();
        builder.append("Start:  ");
        builder.append(start);
        builder.append("\n");
        builder.append("Finish: ");
        builder.append(finish);
        return builder.toString();
    }
}

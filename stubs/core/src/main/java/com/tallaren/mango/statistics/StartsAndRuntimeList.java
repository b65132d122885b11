package com.tallaren.mango.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.view.stats.IValueTime;
import com.serotonin.m2m2.view.stats.StatisticsGenerator;

/**
 * Stand-in core: starts and runtimes of the values (binary or multistate) of a period. The start value counts as
 * a start at the period's start; a value starts when it differs from the one before.
 */
public class StartsAndRuntimeList implements StatisticsGenerator {
    private final long periodStartTime;
    private final long periodEndTime;
    private final DataValue startValue;
    private final Map<DataValue, StartsAndRuntime> data = new LinkedHashMap<>();
    private DataValue firstValue;
    private Long firstTime;
    private DataValue lastValue;
    private Long lastTime;
    private int count;
    private DataValue latestValue;
    private long latestTime;

    public StartsAndRuntimeList(long periodStartTime, long periodEndTime, IValueTime startVT) {
        this.periodStartTime = periodStartTime;
        this.periodEndTime = periodEndTime;
        this.startValue = startVT == null ? null : startVT.getValue();
        latestTime = periodStartTime;
        if (startValue != null) {
            latestValue = startValue;
            entry(startValue).starts++;
        }
    }

    private StartsAndRuntime entry(DataValue value) {
        return data.computeIfAbsent(value, StartsAndRuntime::new);
    }

    @Override
    public void addValueTime(IValueTime vt) {
        DataValue value = vt.getValue();
        if (value == null)
            return;
        long time = Math.max(vt.getTime(), periodStartTime);
        if (latestValue != null)
            entry(latestValue).runtime += time - latestTime;
        if (!value.equals(latestValue))
            entry(value).starts++;
        count++;
        if (firstValue == null) {
            firstValue = value;
            firstTime = time;
        }
        lastValue = value;
        lastTime = time;
        latestValue = value;
        latestTime = time;
    }

    @Override
    public void done() {
        if (latestValue != null)
            entry(latestValue).runtime += periodEndTime - latestTime;
        latestTime = periodEndTime;
        long total = periodEndTime - periodStartTime;
        for (StartsAndRuntime sar : data.values())
            sar.proportion = total > 0 ? (double) sar.runtime / total : 0;
    }

    /** Per value, in value order. */
    public List<StartsAndRuntime> getData() {
        List<StartsAndRuntime> list = new ArrayList<>(data.values());
        list.sort(Comparator.comparingDouble(s -> s.dataValue.getObjectValue() instanceof Boolean
                ? ((Boolean) s.dataValue.getObjectValue() ? 1 : 0) : ((Number) s.dataValue.getObjectValue()).doubleValue()));
        return list;
    }

    @Override
    public long getPeriodStartTime() {
        return periodStartTime;
    }

    @Override
    public long getPeriodEndTime() {
        return periodEndTime;
    }

    public int getCount() {
        return count;
    }

    public DataValue getStartValue() {
        return startValue;
    }

    public DataValue getFirstValue() {
        return firstValue;
    }

    public Long getFirstTime() {
        return firstTime;
    }

    public DataValue getLastValue() {
        return lastValue;
    }

    public Long getLastTime() {
        return lastTime;
    }
}

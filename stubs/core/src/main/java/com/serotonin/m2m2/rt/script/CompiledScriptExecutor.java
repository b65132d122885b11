package com.serotonin.m2m2.rt.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.IDataPointValueSource;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.DataPointVO;

/**
 * Stand-in core: JavaScript on Nashorn. A script is the body of a function (it may return a value); it sees each
 * point of its context under its variable name (value, time, set(value[, time[, annotation]])), the additional
 * context, and LOG.
 */
public class CompiledScriptExecutor {
    private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

    public static CompiledScript compile(String script) throws ScriptException {
        return ((Compilable) ENGINE).compile("function __scriptExecutor__() {" + script + "\n}\n__scriptExecutor__();");
    }

    /** Runs a script; returns its value as a point value of the data type, or null where it returns none. */
    public static PointValueTime execute(CompiledScript script, Map<String, IDataPointValueSource> context,
            Map<String, Object> additionalContext, long runtime, int dataTypeId, long timestamp,
            ScriptPermissions permissions, ScriptLog log, ScriptPointValueSetter setter, List<?> importExclusions,
            boolean testRun) throws ScriptException, ResultTypeException {
        Bindings bindings = ENGINE.createBindings();
        if (context != null)
            for (Map.Entry<String, IDataPointValueSource> e : context.entrySet())
                bindings.put(e.getKey(), new ScriptPoint(e.getValue(), setter, runtime));
        if (additionalContext != null)
            bindings.putAll(additionalContext);
        bindings.put("LOG", log);
        Object result;
        try {
            result = script.eval(bindings);
        } catch (RuntimeException e) {
            throw new ScriptException(e); // a Java method's error, as the engine's own errors arrive
        }
        if (result == null || result.getClass().getSimpleName().equals("Undefined"))
            return null;
        DataValue value = ScriptUtils.coerce(result, dataTypeId);
        return value == null ? null : new PointValueTime(value, timestamp);
    }

    /** The points of a context, as the running points or (where a point is not running) its stored values. */
    public static Map<String, IDataPointValueSource> convertScriptContextForScriptValidation(
            List<ScriptContextVariable> context) {
        Map<String, IDataPointValueSource> result = new HashMap<>();
        if (context != null)
            for (ScriptContextVariable variable : context) {
                DataPointRT rt = Common.runtimeManager == null ? null
                        : Common.runtimeManager.getDataPoint(variable.getDataPointId());
                if (rt == null) {
                    DataPointVO vo = DataPointDao.getInstance().get(variable.getDataPointId());
                    if (vo != null)
                        rt = new DataPointRT(vo, null);
                }
                if (rt != null)
                    result.put(variable.getVariableName(), rt);
            }
        return result;
    }

    /** A point as a script sees it. */
    public static class ScriptPoint {
        private final IDataPointValueSource point;
        private final ScriptPointValueSetter setter;
        private final long runtime;

        ScriptPoint(IDataPointValueSource point, ScriptPointValueSetter setter, long runtime) {
            this.point = point;
            this.setter = setter;
            this.runtime = runtime;
        }

        public Object getValue() {
            PointValueTime pvt = point.getPointValue();
            return pvt == null || pvt.getValue() == null ? null : pvt.getValue().getObjectValue();
        }

        public Long getTime() {
            PointValueTime pvt = point.getPointValue();
            return pvt == null ? null : pvt.getTime();
        }

        public String getXid() {
            return point.getVO().getXid();
        }

        public void set(Object value) {
            set(value, runtime, null);
        }

        public void set(Object value, long timestamp) {
            set(value, timestamp, null);
        }

        public void set(Object value, long timestamp, String annotation) {
            if (setter != null)
                setter.set(point, value, timestamp, annotation);
        }
    }
}

package com.serotonin.m2m2.web.mvc.rest.v1.csv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

/**
 * Stand-in core: a data point as CSV. GET and PUT /rest/v1/data-points/{xid} with text/csv: a header line and
 * one row, the point's own columns (xid, name, deviceName, enabled) and then its point locator model's
 * {@code @CSVColumnGetter} columns by order; a PUT sets each column through the model's
 * {@code @CSVColumnSetter} of the same header, validates and saves the point.
 */
@RestController
@RequestMapping("/v1")
public class DataPointCsvRestController {
    private static final MediaType CSV = MediaType.valueOf("text/csv");

    @GetMapping(value = "/data-points/{xid}", produces = "text/csv")
    public ResponseEntity<?> get(@PathVariable String xid) throws ReflectiveOperationException {
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo == null)
            return ResponseEntity.notFound().build();
        Permissions.ensureDataPointReadPermission(Common.getHttpUser(), vo);
        List<Object> header = new ArrayList<>(Arrays.asList("xid", "name", "deviceName", "enabled"));
        List<Object> row = new ArrayList<>(Arrays.asList(vo.getXid(), vo.getName(), vo.getDeviceName(), vo.isEnabled()));
        PointLocatorModel<?> model = vo.getPointLocator().asModel();
        List<Method> getters = new ArrayList<>();
        for (Method m : model.getClass().getMethods())
            if (m.isAnnotationPresent(CSVColumnGetter.class))
                getters.add(m);
        getters.sort(Comparator.comparingInt(m -> m.getAnnotation(CSVColumnGetter.class).order()));
        for (Method m : getters) {
            header.add(m.getAnnotation(CSVColumnGetter.class).header());
            row.add(m.invoke(model));
        }
        return ResponseEntity.ok().contentType(CSV).body(line(header) + line(row));
    }

    @PutMapping(value = "/data-points/{xid}", consumes = "text/csv", produces = "text/csv")
    public ResponseEntity<?> put(@PathVariable String xid, @RequestBody String csv) throws ReflectiveOperationException {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo == null)
            return ResponseEntity.notFound().build();
        String[] lines = csv.trim().split("\r?\n");
        if (lines.length != 2)
            throw new IllegalArgumentException("A header line and one row expected");
        List<String> header = parse(lines[0]), row = parse(lines[1]);
        PointLocatorModel<?> model = vo.getPointLocator().asModel();
        Map<String, Method> setters = new HashMap<>();
        for (Method m : model.getClass().getMethods())
            if (m.isAnnotationPresent(CSVColumnSetter.class))
                setters.put(m.getAnnotation(CSVColumnSetter.class).header(), m);
        for (int i = 0; i < header.size() && i < row.size(); i++) {
            String value = row.get(i);
            Method setter = setters.get(header.get(i));
            if ("name".equals(header.get(i)))
                vo.setName(value);
            else if ("deviceName".equals(header.get(i)))
                vo.setDeviceName(value);
            else if ("enabled".equals(header.get(i)))
                vo.setEnabled(Boolean.parseBoolean(value));
            else if (setter != null)
                try {
                    setter.invoke(model, convert(value, setter.getParameterTypes()[0]));
                } catch (InvocationTargetException e) {
                    throw new IllegalArgumentException(header.get(i) + ": " + e.getCause().getMessage(), e.getCause());
                }
        }
        vo.setPointLocator(model.getData());
        ProcessResult response = new ProcessResult();
        vo.validate(response);
        if (response.getHasMessages())
            return ResponseEntity.unprocessableEntity().contentType(MediaType.APPLICATION_JSON).body(response);
        Common.runtimeManager.saveDataPoint(vo);
        return get(xid);
    }

    private static Object convert(String value, Class<?> type) {
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(value.trim());
        if (type == short.class || type == Short.class)
            return Short.valueOf(value.trim());
        if (type == long.class || type == Long.class)
            return Long.valueOf(value.trim());
        if (type == double.class || type == Double.class)
            return Double.valueOf(value.trim());
        if (type == float.class || type == Float.class)
            return Float.valueOf(value.trim());
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(value.trim());
        return value;
    }

    private static String line(List<Object> values) {
        StringBuilder b = new StringBuilder();
        for (Object o : values) {
            String s = o == null ? "" : o.toString();
            if (b.length() > 0)
                b.append(',');
            b.append(s.matches(".*[,\"\r\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s);
        }
        return b.append("\r\n").toString();
    }

    /** The fields of a CSV line; quoted fields may hold commas and doubled quotes. */
    private static List<String> parse(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"')
                f.append(line.charAt(++i));
            else if (c == '"')
                quoted = !quoted;
            else if (c == ',' && !quoted) {
                fields.add(f.toString());
                f.setLength(0);
            } else
                f.append(c);
        }
        fields.add(f.toString());
        return fields;
    }
}

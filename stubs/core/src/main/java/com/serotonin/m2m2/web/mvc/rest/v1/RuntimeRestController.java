package com.serotonin.m2m2.web.mvc.rest.v1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.JsonWriter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.dwr.emport.ConfigurationEmport;

/**
 * Stand-in core: the runtime over REST v1: point values (latest, and setting one through the point's data
 * source), forcing a point read, the events, and the JSON configuration's export and import.
 */
@RestController
@RequestMapping("/v1")
public class RuntimeRestController {
    @GetMapping("/point-values/{xid}/latest")
    public ResponseEntity<?> latest(@PathVariable String xid, @RequestParam(defaultValue = "10") int limit) {
        DataPointVO vo = readablePoint(xid);
        if (vo == null)
            return DataSourceRestController.notFound(xid);
        List<Map<String, Object>> list = new ArrayList<>();
        for (PointValueTime pvt : Common.databaseProxy.newPointValueDao().getLatestPointValues(vo.getId(), limit)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", pvt.getValue().getObjectValue());
            m.put("timestamp", pvt.getTime());
            list.add(m);
        }
        return ResponseEntity.ok(list);
    }

    /** Sets the point's value, given as {"value": ...}. */
    @PutMapping("/point-values/{xid}")
    public ResponseEntity<?> setValue(@PathVariable String xid, @RequestBody JsonNode body) {
        User user = Common.getHttpUser();
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo == null)
            return DataSourceRestController.notFound(xid);
        if (!Permissions.hasDataPointSetPermission(user, vo))
            throw new PermissionException(new TranslatableMessage("permission.exception.setDataPoint", user.getUsername()),
                    user);
        if (!body.hasNonNull("value"))
            throw new IllegalArgumentException("value required");
        DataValue value = DataValue.stringToValue(body.get("value").asText(), vo.getPointLocator().getDataTypeId());
        Common.runtimeManager.setDataPointValue(vo.getId(), value, new SetPointSource() {
            @Override
            public String getSetPointSourceType() {
                return "USER";
            }

            @Override
            public int getSetPointSourceId() {
                return user.getId();
            }

            @Override
            public TranslatableMessage getSetPointSourceMessage() {
                return new TranslatableMessage("annotation.user", user.getUsername());
            }

            @Override
            public void raiseRecursionFailureEvent() {
            }
        });
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("xid", xid);
        m.put("value", value.getObjectValue());
        return ResponseEntity.ok(m);
    }

    @PutMapping("/runtime-manager/force-refresh/{xid}")
    public ResponseEntity<?> forceRefresh(@PathVariable String xid) {
        DataPointVO vo = readablePoint(xid);
        if (vo == null)
            return DataSourceRestController.notFound(xid);
        Common.runtimeManager.forcePointRead(vo.getId());
        DataPointRT rt = Common.runtimeManager.getDataPoint(vo.getId());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("xid", xid);
        m.put("value", rt.getPointValue() == null ? null : rt.getPointValue().getValue().getObjectValue());
        m.put("timestamp", rt.getPointValue() == null ? null : rt.getPointValue().getTime());
        m.put("attributes", rt.getAttributes());
        return ResponseEntity.ok(m);
    }

    private static DataPointVO readablePoint(String xid) {
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo != null)
            Permissions.ensureDataPointReadPermission(Common.getHttpUser(), vo);
        return vo;
    }

    /** The latest events, newest first. */
    @GetMapping("/events")
    public List<Map<String, Object>> events(@RequestParam(defaultValue = "50") int limit) {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        return Common.databaseProxy.getJdbcTemplate().query("select id, typeName, typeRef1, typeRef2, activeTs, "
                + "rtnApplicable, rtnTs, alarmLevel, message from events order by id desc limit ?", (rs, i) -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", rs.getInt(1));
                    m.put("typeName", rs.getString(2));
                    m.put("typeRef1", rs.getInt(3));
                    m.put("typeRef2", rs.getInt(4));
                    m.put("activeTs", rs.getLong(5));
                    m.put("rtnApplicable", "Y".equals(rs.getString(6)));
                    m.put("rtnTs", rs.getObject(7));
                    m.put("alarmLevel", rs.getInt(8));
                    m.put("message", TranslatableMessage.deserialize(rs.getString(9)).translate(Common.getTranslations()));
                    return m;
                }, limit);
    }

    @GetMapping(value = "/emport", produces = "application/json")
    public String export() throws IOException, JsonException {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        return JsonWriter.toText(ConfigurationEmport.exportConfiguration(), true);
    }

    /** Imports a configuration; answers the import's messages. */
    @PostMapping(value = "/emport", consumes = "application/json")
    public List<String> importConfiguration(@RequestBody String body) throws JsonException {
        Permissions.ensureHasAdminPermission(Common.getHttpUser());
        List<String> messages = new ArrayList<>();
        for (ProcessMessage m : ConfigurationEmport
                .importConfiguration(new JsonReader(Common.JSON_CONTEXT, body).inflate().toJsonObject()).getMessages())
            messages.add(m.getGenericMessage().translate(Common.getTranslations()));
        return messages;
    }
}

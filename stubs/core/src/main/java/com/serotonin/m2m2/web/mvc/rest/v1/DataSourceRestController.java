package com.serotonin.m2m2.web.mvc.rest.v1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.ModelDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.dataPoint.PointLocatorModel;

/**
 * Stand-in core: data sources and data points over REST v1, as their models (a point's locator as the
 * model its "modelType" names). Saving validates and restarts; invalid settings answer 422 with the messages.
 */
@RestController
@RequestMapping("/v1")
public class DataSourceRestController {
    @GetMapping("/data-sources")
    public List<AbstractRestModel<?>> getDataSources() {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        List<AbstractRestModel<?>> list = new ArrayList<>();
        for (DataSourceVO<?> vo : DataSourceDao.getInstance().getAll())
            list.add(vo.asModel());
        return list;
    }

    @GetMapping("/data-sources/{xid}")
    public ResponseEntity<?> getDataSource(@PathVariable String xid) {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataSourceVO<?> vo = DataSourceDao.getInstance().getByXid(xid);
        return vo == null ? notFound(xid) : ResponseEntity.ok(vo.asModel());
    }

    @PutMapping("/data-sources/{xid}")
    public ResponseEntity<?> updateDataSource(@PathVariable String xid, @RequestBody JsonNode body) throws IOException {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataSourceVO<?> vo = DataSourceDao.getInstance().getByXid(xid);
        return vo == null ? notFound(xid) : saveDataSource(vo, body, HttpStatus.OK);
    }

    @PostMapping("/data-sources")
    public ResponseEntity<?> createDataSource(@RequestBody JsonNode body) throws IOException {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataSourceDefinition def = ModuleRegistry.getDataSourceDefinition(body.path("modelType").asText());
        if (def == null)
            throw new IllegalArgumentException("Unknown modelType " + body.path("modelType"));
        DataSourceVO<?> vo = def.baseCreateDataSourceVO();
        vo.setXid(DataSourceDao.getInstance().generateUniqueXid());
        return saveDataSource(vo, body, HttpStatus.CREATED);
    }

    private ResponseEntity<?> saveDataSource(DataSourceVO<?> vo, JsonNode body, HttpStatus status) throws IOException {
        AbstractRestModel<?> model = vo.asModel();
        RestConfiguration.MAPPER.readerForUpdating(model).readValue(body);
        return validateAndSave(vo::validate, () -> Common.runtimeManager.saveDataSource(vo), status, () -> model);
    }

    @GetMapping("/data-points/{xid}")
    public ResponseEntity<?> getDataPoint(@PathVariable String xid) {
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo == null)
            return notFound(xid);
        Permissions.ensureDataPointReadPermission(Common.getHttpUser(), vo);
        return ResponseEntity.ok(model(vo));
    }

    @PutMapping("/data-points/{xid}")
    public ResponseEntity<?> updateDataPoint(@PathVariable String xid, @RequestBody JsonNode body) throws IOException {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        return vo == null ? notFound(xid) : saveDataPoint(vo, body, HttpStatus.OK);
    }

    @PostMapping("/data-points")
    public ResponseEntity<?> createDataPoint(@RequestBody JsonNode body) throws IOException {
        Permissions.ensureDataSourcePermission(Common.getHttpUser());
        DataSourceVO<?> ds = DataSourceDao.getInstance().getByXid(body.path("dataSourceXid").asText());
        if (ds == null)
            throw new IllegalArgumentException("Unknown dataSourceXid " + body.path("dataSourceXid"));
        DataPointVO vo = new DataPointVO();
        vo.setXid(DataPointDao.getInstance().generateUniqueXid());
        vo.setDataSourceId(ds.getId());
        vo.setDataSourceXid(ds.getXid());
        vo.setDataSourceTypeName(ds.getDefinition().getDataSourceTypeName());
        vo.setDeviceName(ds.getName());
        vo.setPointLocator(ds.createPointLocator());
        return saveDataPoint(vo, body, HttpStatus.CREATED);
    }

    private ResponseEntity<?> saveDataPoint(DataPointVO vo, JsonNode body, HttpStatus status) throws IOException {
        vo.setXid(body.path("xid").asText(vo.getXid()));
        vo.setName(body.path("name").asText(vo.getName()));
        vo.setDeviceName(body.path("deviceName").asText(vo.getDeviceName()));
        vo.setEnabled(body.path("enabled").asBoolean(vo.isEnabled()));
        vo.setReadPermission(body.path("readPermission").asText(vo.getReadPermission()));
        vo.setSetPermission(body.path("setPermission").asText(vo.getSetPermission()));
        vo.setUnit(body.path("unit").asText(vo.getUnit()));
        JsonNode locator = body.get("pointLocator");
        if (locator != null) {
            PointLocatorModel<?> model = vo.getPointLocator() == null ? null : vo.getPointLocator().asModel();
            String type = locator.path("modelType").asText(null);
            if (type != null && (model == null || !type.equals(model.getTypeName())))
                model = (PointLocatorModel<?>) modelDefinition(type).createModel();
            RestConfiguration.MAPPER.readerForUpdating(model).readValue(locator);
            vo.setPointLocator(model.getData());
        }
        return validateAndSave(vo::validate, () -> Common.runtimeManager.saveDataPoint(vo), status, () -> model(vo));
    }

    private static ModelDefinition modelDefinition(String type) {
        for (ModelDefinition def : ModuleRegistry.getDefinitions(ModelDefinition.class))
            if (def.getModelTypeName().equals(type))
                return def;
        throw new IllegalArgumentException("Unknown modelType " + type);
    }

    private static Map<String, Object> model(DataPointVO vo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("xid", vo.getXid());
        m.put("name", vo.getName());
        m.put("deviceName", vo.getDeviceName());
        m.put("enabled", vo.isEnabled());
        m.put("dataSourceXid", vo.getDataSourceXid());
        m.put("readPermission", vo.getReadPermission());
        m.put("setPermission", vo.getSetPermission());
        m.put("unit", vo.getUnit());
        m.put("pointLocator", vo.getPointLocator() == null ? null : vo.getPointLocator().asModel());
        return m;
    }

    /** Answers 422 with the validation messages, else saves and answers the body made after the save. */
    static ResponseEntity<?> validateAndSave(Consumer<ProcessResult> validate, Runnable save, HttpStatus status,
            Supplier<?> body) {
        ProcessResult response = new ProcessResult();
        validate.accept(response);
        if (response.getHasMessages())
            return ResponseEntity.unprocessableEntity().body(response);
        save.run();
        return ResponseEntity.status(status).body(body.get());
    }

    static ResponseEntity<?> notFound(String xid) {
        return RestExceptionHandler.answer(HttpStatus.NOT_FOUND, "Not found: " + xid);
    }
}

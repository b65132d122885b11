package com.serotonin.m2m2.web.dwr.emport;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.JsonWriter;
import com.serotonin.json.type.JsonArray;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.db.dao.PublisherDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.module.DataSourceDefinition;
import com.serotonin.m2m2.module.EmportDefinition;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * Stand-in core: import and export of the JSON configuration's dataSources, dataPoints, publishers and each
 * module's EmportDefinition element. Objects are found by xid (or made through their type's definition),
 * filled by their own JSON code, validated and saved through the runtime manager.
 */
public class ConfigurationEmport {
    public static ProcessResult importConfiguration(JsonObject root) {
        ImportContext ctx = new ImportContext(new JsonReader(Common.JSON_CONTEXT, ""), new ProcessResult(),
                Common.getTranslations());
        for (JsonValue v : array(root, "dataSources"))
            importDataSource(v.toJsonObject(), ctx);
        for (JsonValue v : array(root, "dataPoints"))
            importDataPoint(v.toJsonObject(), ctx);
        for (JsonValue v : array(root, "publishers"))
            importPublisher(v.toJsonObject(), ctx);
        for (EmportDefinition def : ModuleRegistry.getDefinitions(EmportDefinition.class))
            for (JsonValue v : root.get(def.getElementId()) instanceof JsonArray ? array(root, def.getElementId())
                    : root.get(def.getElementId()) == null ? new JsonArray() : List.of(root.get(def.getElementId())))
                try {
                    def.doImport(v, ctx);
                } catch (JsonException e) {
                    ctx.getResult().addGenericMessage("emport.element.prefix", def.getElementId(),
                            ctx.getJsonExceptionMessage(e));
                }
        return ctx.getResult();
    }

    private static JsonArray array(JsonObject root, String name) {
        JsonArray a = root.getJsonArray(name);
        return a == null ? new JsonArray() : a;
    }

    private static void importDataSource(JsonObject json, ImportContext ctx) {
        String xid = json.getString("xid");
        if (StringUtils.isBlank(xid))
            xid = DataSourceDao.getInstance().generateUniqueXid();
        DataSourceVO<?> vo = DataSourceDao.getInstance().getByXid(xid);
        if (vo == null) {
            DataSourceDefinition def = ModuleRegistry.getDataSourceDefinition(json.getString("type"));
            if (def == null) {
                ctx.getResult().addGenericMessage("emport.dataSource.prefix", xid,
                        new TranslatableMessage("emport.error.invalidType", json.getString("type")));
                return;
            }
            vo = def.baseCreateDataSourceVO();
            vo.setXid(xid);
        }
        DataSourceVO<?> ds = vo;
        importObject(ctx, "emport.dataSource.prefix", xid, json, vo, vo.isNew(), ds::validate,
                () -> Common.runtimeManager.saveDataSource(ds));
    }

    private static void importDataPoint(JsonObject json, ImportContext ctx) {
        String xid = json.getString("xid");
        if (StringUtils.isBlank(xid))
            xid = DataPointDao.getInstance().generateUniqueXid();
        DataPointVO vo = DataPointDao.getInstance().getByXid(xid);
        if (vo == null) {
            DataSourceVO<?> ds = DataSourceDao.getInstance().getByXid(json.getString("dataSourceXid"));
            if (ds == null) {
                ctx.getResult().addGenericMessage("emport.dataPoint.prefix", xid,
                        new TranslatableMessage("emport.error.missingDataSource", json.getString("dataSourceXid")));
                return;
            }
            vo = new DataPointVO();
            vo.setXid(xid);
            vo.setDataSourceId(ds.getId());
            vo.setDataSourceXid(ds.getXid());
            vo.setDataSourceTypeName(ds.getDefinition().getDataSourceTypeName());
            vo.setDeviceName(ds.getName());
            vo.setPointLocator(ds.createPointLocator());
        }
        DataPointVO dp = vo;
        importObject(ctx, "emport.dataPoint.prefix", xid, json, vo, vo.getId() == Common.NEW_ID, dp::validate,
                () -> Common.runtimeManager.saveDataPoint(dp));
    }

    private static void importPublisher(JsonObject json, ImportContext ctx) {
        String xid = json.getString("xid");
        if (StringUtils.isBlank(xid))
            xid = PublisherDao.getInstance().generateUniqueXid();
        PublisherVO<?> vo = PublisherDao.getInstance().getPublisher(xid);
        if (vo == null) {
            PublisherDefinition def = ModuleRegistry.getPublisherDefinition(json.getString("type"));
            if (def == null) {
                ctx.getResult().addGenericMessage("emport.publisher.prefix", xid,
                        new TranslatableMessage("emport.error.invalidType", json.getString("type")));
                return;
            }
            vo = def.baseCreatePublisherVO();
            vo.setXid(xid);
        }
        PublisherVO<?> p = vo;
        importObject(ctx, "emport.publisher.prefix", xid, json, vo, vo.isNew(), p::validate,
                () -> Common.runtimeManager.savePublisher(p));
    }

    private static void importObject(ImportContext ctx, String prefix, String xid, JsonObject json, Object vo,
            boolean isNew, java.util.function.Consumer<ProcessResult> validate, Runnable save) {
        try {
            ctx.getReader().readInto(vo, json);
            ProcessResult response = new ProcessResult();
            validate.accept(response);
            if (response.getHasMessages())
                ctx.copyValidationMessages(response, prefix, xid);
            else {
                save.run();
                ctx.addSuccessMessage(isNew, prefix, xid);
            }
        } catch (JsonException e) {
            ctx.getResult().addGenericMessage(prefix, xid, ctx.getJsonExceptionMessage(e));
        }
    }

    /** The configuration in the import form, each object written by its own JSON code. */
    public static JsonObject exportConfiguration() throws IOException, JsonException {
        JsonObject root = new JsonObject();
        root.put("dataSources", JsonWriter.toJsonValue(DataSourceDao.getInstance().getAll()));
        root.put("dataPoints", JsonWriter.toJsonValue(DataPointDao.getInstance().getAll()));
        root.put("publishers", JsonWriter.toJsonValue(PublisherDao.getInstance().getPublishers()));
        for (EmportDefinition def : ModuleRegistry.getDefinitions(EmportDefinition.class))
            root.put(def.getElementId(), JsonWriter.toJsonValue(def.getExportData()));
        return root;
    }
}

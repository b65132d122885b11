/*
 * Imports and exports the BACnet local device configurations as the "BACnetLocalDevices" JSON
 * element. Export hands over the list from LocalDeviceDwr. Import takes each JSON object by its id
 * and reads it into either the stored config or a fresh one. It then validates that config against
 * all stored configs and passes it to mergeLocalDevice only when validation produced no messages.
 * Each outcome, including a blank id or a JSON read error, is recorded in the import context's
 * result rather than thrown.
 */
package com.serotonin.ma.bacnet.device;

import com.serotonin.json.JsonException;
import com.serotonin.json.type.JsonObject;
import com.serotonin.json.type.JsonValue;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.module.EmportDefinition;
import com.serotonin.m2m2.web.dwr.emport.ImportContext;

import org.apache.commons.lang3.StringUtils;

public class DeviceEmportDef extends EmportDefinition {
    @Override
    public String getElementId() {
        return "BACnetLocalDevices";
    }

    @Override
    public String getDescriptionKey() {
        return "mod.bacnet.settings.header";
    }

    @Override
    public Object getExportData(){
        return LocalDeviceDwr.getLocalDevices();
    }

    @Override
    public void doImport(JsonValue jsonValue, ImportContext importContext) throws JsonException {

        JsonObject json = jsonValue.toJsonObject();

        String id = json.getString("id");

        // A blank id stops this object's import outright, because the id is the key that
        // getLocalDevice looks up.
        if(StringUtils.isBlank(id)) {
            importContext.getResult().addGenericMessage("mod.bacnet.deviceEmport.idMissing");
        }else {
            boolean isnew = false;
            // An unknown id gets a new config with constructor defaults; isnew only changes which
            // success message is recorded.
            LocalDeviceConfig c = LocalDeviceDwr.getLocalDevice(id);
            if (c == null) {
                c = new LocalDeviceConfig();
                c.setId(id);
                isnew = true;
            }

            try {
                // Reading comes before validation, so a read error skips both validation and the
                // merge.
                importContext.getReader().readInto(c, json);

                ProcessResult voResponse = new ProcessResult();
                // The stored list may hold the config with this same id, which validate skips when
                // it looks for network clashes.
                c.validate(voResponse, LocalDeviceDwr.getLocalDevices());

                if (voResponse.getHasMessages())
                    importContext.copyValidationMessages(voResponse, "mod.bacnet.deviceEmport.prefix", id);
                else {
                    LocalDeviceDwr.mergeLocalDevice(c);
                    importContext.addSuccessMessage(isnew, "mod.bacnet.deviceEmport.prefix", id);
                }
            } catch (TranslatableJsonException e) {
                // Read errors are recorded against this id with the exception's own translatable
                // message.
                importContext.getResult().addGenericMessage("mod.bacnet.deviceEmport.prefix", id, e.getMsg());
            } catch (JsonException e) {
                importContext.getResult().addGenericMessage("mod.bacnet.deviceEmport.prefix", id, importContext.getJsonExceptionMessage(e));
            }
        }
    }
}

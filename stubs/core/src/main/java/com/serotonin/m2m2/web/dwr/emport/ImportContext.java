package com.serotonin.m2m2.web.dwr.emport;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;

/** Stand-in core: what an import of the JSON configuration reads with and reports to. */
public class ImportContext {
    private final JsonReader reader;
    private final ProcessResult result;
    private final Translations translations;

    public ImportContext(JsonReader reader, ProcessResult result, Translations translations) {
        this.reader = reader;
        this.result = result;
        this.translations = translations;
    }

    public JsonReader getReader() {
        return reader;
    }

    public ProcessResult getResult() {
        return result;
    }

    public Translations getTranslations() {
        return translations;
    }

    /** Reports the validation messages of an object that was not saved. */
    public void copyValidationMessages(ProcessResult voResponse, String key, String desc) {
        for (ProcessMessage msg : voResponse.getMessages())
            result.addGenericMessage(key, desc, msg.getContextKey() == null
                    ? msg.getGenericMessage().translate(translations)
                    : msg.getContextKey() + ": " + msg.getContextualMessage().translate(translations));
    }

    public void addSuccessMessage(boolean isNew, String key, String desc) {
        result.addGenericMessage(key, desc, new TranslatableMessage(isNew ? "emport.added" : "emport.saved"));
    }

    public TranslatableMessage getJsonExceptionMessage(JsonException e) {
        if (e instanceof TranslatableJsonException)
            return ((TranslatableJsonException) e).getMsg();
        return new TranslatableMessage("common.default", e.getMessage());
    }
}

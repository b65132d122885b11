/*
 * Without a key parameter it writes nothing; the body and the loop variables are ignored.
 */
package com.serotonin.m2m2.email;

import java.io.IOException;
import java.util.Map;

import com.serotonin.m2m2.i18n.Translations;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

/** Stand-in core: <@fmt key="translation key"/> writes the text of the key. */
public class MessageFormatDirective implements TemplateDirectiveModel {
    private final Translations translations;

    public MessageFormatDirective(Translations translations) {
        this.translations = translations;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
        Object key = params.get("key");
        if (key != null)
            env.getOut().write(translations.translate(key.toString()));
    }
}

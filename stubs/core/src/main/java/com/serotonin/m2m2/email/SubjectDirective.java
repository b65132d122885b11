/*
 * A key parameter wins over the body, which is rendered to a string and trimmed; each later call
 * overwrites the stored subject.
 */
package com.serotonin.m2m2.email;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import com.serotonin.m2m2.i18n.Translations;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

/** Stand-in core: <@subject>text</@subject> (or key="translation key") sets an email's subject; writes nothing. */
public class SubjectDirective implements TemplateDirectiveModel {
    private final Translations translations;
    private String subject;

    public SubjectDirective(Translations translations) {
        this.translations = translations;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
        Object key = params.get("key");
        if (key != null)
            subject = translations.translate(key.toString());
        else if (body != null) {
            StringWriter writer = new StringWriter();
            body.render(writer);
            subject = writer.toString().trim();
        }
    }

    /** The subject, or null where the template set none. */
    public String getSubject() {
        return subject;
    }
}

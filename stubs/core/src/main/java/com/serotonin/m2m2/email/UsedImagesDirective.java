/*
 * Each src is listed once, in first-use order; a missing src is listed and written as "null".
 */
package com.serotonin.m2m2.email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

/** Stand-in core: <@img src="path"/> writes "cid:path" and records the image for inlining. */
public class UsedImagesDirective implements TemplateDirectiveModel {
    private final List<String> imageList = new ArrayList<>();

    @Override
    @SuppressWarnings("rawtypes")
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
            throws TemplateException, IOException {
        String src = String.valueOf(params.get("src"));
        if (!imageList.contains(src))
            imageList.add(src);
        env.getOut().write("cid:" + src);
    }

    public List<String> getImageList() {
        return imageList;
    }
}

/*
 * Ties the Haystack publisher type to the platform's publisher registry by naming the type and
 * description key and supplying the classes that build, edit and serialize it. Publisher settings
 * and per-point entries get separate REST models: one for the publisher and one for each published
 * point.
 */
package com.tallaren.mango.haystack;

import com.tallaren.mango.haystack.dwr.HaystackPublisherDwr;
import com.tallaren.mango.haystack.vo.HaystackPublisherVO;
import com.tallaren.mango.rest.v2.HaystackPublishedPointModel;
import com.tallaren.mango.rest.v2.HaystackPublisherModel;
import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/**
 * Registers the Haystack publisher: its VO factory, edit page, DWR class and REST model classes.
 */
public class HaystackPublisherDefinition extends PublisherDefinition {
    /**
     * Type name under which publishers of this kind are stored; it is a different string from the
     * Haystack data source type name.
     */
    public static final String TYPE_NAME = "HAYSTACK";

    @Override
    public String getPublisherTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescriptionKey() {
        return "publisherEdit.haystack";
    }

    @Override
    protected PublisherVO<? extends PublishedPointVO> createPublisherVO() {
        // Each call yields a new, unsaved publisher settings object.
        return new HaystackPublisherVO();
    }

    @Override
    public String getEditPagePath() {
        return "web/editHaystackPublisher.jsp";
    }

    @Override
    public Class<?> getDwrClass() {
        return HaystackPublisherDwr.class;
    }

    @Override
    public Class<? extends AbstractPublisherModel<?, ?>> getPublisherModelClass() {
        return HaystackPublisherModel.class;
    }

    @Override
    public Class<? extends AbstractPublishedPointModel<?>> getPublishedPointModelClass() {
        return HaystackPublishedPointModel.class;
    }
}

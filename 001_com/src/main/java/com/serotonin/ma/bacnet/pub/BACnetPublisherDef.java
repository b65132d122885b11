/*
 * Registers the BACnet publisher type with the module framework under the type name BACnet. It
 * links that name to everything the platform needs for this publisher: the description key and a
 * factory for new BACnetPublisherVO instances. It also links the edit page and DWR class, and the
 * REST model classes used for the publisher and for its points.
 */
package com.serotonin.ma.bacnet.pub;

import com.serotonin.m2m2.module.PublisherDefinition;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

public class BACnetPublisherDef extends PublisherDefinition {
    public static final String TYPE_NAME = "BACnet";

    @Override
    public String getPublisherTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getDescriptionKey() {
        return "mod.bacnet.pub";
    }

    /**
     * Returns a new, unconfigured BACnetPublisherVO on every call.
     */
    @Override
    protected PublisherVO<? extends PublishedPointVO> createPublisherVO() {
        return new BACnetPublisherVO();
    }

    @Override
    public String getEditPagePath() {
        return "web/editPublisher.jsp";
    }

    @Override
    public Class<?> getDwrClass() {
        return BACnetPublisherDwr.class;
    }

    @Override
    public Class<? extends AbstractPublisherModel<?,?>> getPublisherModelClass() {
        return BACnetPublisherModel.class;
    }

    /**
     * Points of this publisher type are exchanged over REST as BACnetPublishedPointModel, which
     * matches the point type that BACnetPublisherModel is declared with.
     */
    @Override
    public Class<? extends AbstractPublishedPointModel<?>> getPublishedPointModelClass() {
        return BACnetPublishedPointModel.class;
    }
}

/*
 * Gives the REST layer a view of a HaystackPublishedPointVO. The no-argument constructor starts
 * from a new empty VO, and getPublisherTypeName ties the model to
 * HaystackPublisherDefinition.TYPE_NAME.
 */
package com.tallaren.mango.rest.v2;

import com.tallaren.mango.haystack.HaystackPublisherDefinition;
import com.tallaren.mango.haystack.vo.HaystackPublishedPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;

/**
 * REST view of a HaystackPublishedPointVO, which has nothing beside its data point.
 */
public class HaystackPublishedPointModel extends AbstractPublishedPointModel<HaystackPublishedPointVO> {

    public HaystackPublishedPointModel() {
        super(new HaystackPublishedPointVO());
    }

    public HaystackPublishedPointModel(HaystackPublishedPointVO data) {
        super(data);
    }

    @Override
    public String getPublisherTypeName() {
        return HaystackPublisherDefinition.TYPE_NAME;
    }
}

/*
 * Published point type for the Haystack publisher; it adds nothing to the base point except
 * presenting itself through the Haystack REST model.
 */
package com.tallaren.mango.haystack.vo;

import com.tallaren.mango.rest.v2.HaystackPublishedPointModel;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;

public class HaystackPublishedPointVO extends PublishedPointVO {

    public AbstractPublishedPointModel<?> asModel() {
        return new HaystackPublishedPointModel(this);
    }

}

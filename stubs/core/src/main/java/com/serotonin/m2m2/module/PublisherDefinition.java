package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublishedPointModel;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;

/** Stand-in core: a publisher type that a module registers. */
abstract public class PublisherDefinition extends ModuleElementDefinition {
    abstract public String getPublisherTypeName();

    abstract public String getDescriptionKey();

    abstract protected PublisherVO<? extends PublishedPointVO> createPublisherVO();

    /** The edit page of the core's user interface (not served here). */
    abstract public String getEditPagePath();

    abstract public Class<?> getDwrClass();

    abstract public Class<? extends AbstractPublisherModel<?, ?>> getPublisherModelClass();

    abstract public Class<? extends AbstractPublishedPointModel<?>> getPublishedPointModelClass();

    /** A new publisher of this type. */
    public PublisherVO<? extends PublishedPointVO> baseCreatePublisherVO() {
        PublisherVO<? extends PublishedPointVO> vo = createPublisherVO();
        vo.setDefinition(this);
        return vo;
    }
}

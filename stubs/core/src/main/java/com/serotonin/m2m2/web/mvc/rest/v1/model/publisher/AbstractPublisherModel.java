package com.serotonin.m2m2.web.mvc.rest.v1.model.publisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.serotonin.m2m2.vo.publish.PublishedPointVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.RestConfiguration;
import com.serotonin.m2m2.web.mvc.rest.v1.model.AbstractRestModel;

/**
 * Stand-in core: the REST model of a publisher; "modelType" is its publisher type, and its points are read
 * through the published point model of that type.
 */
public abstract class AbstractPublisherModel<VO extends PublisherVO<PP>, PP extends PublishedPointVO>
        extends AbstractRestModel<VO> {
    public AbstractPublisherModel(VO data) {
        super(data);
    }

    @JsonGetter("modelType")
    public String getModelType() {
        return data.getDefinition().getPublisherTypeName();
    }

    public String getXid() {
        return data.getXid();
    }

    public void setXid(String xid) {
        data.setXid(xid);
    }

    public String getName() {
        return data.getName();
    }

    public void setName(String name) {
        data.setName(name);
    }

    public boolean isEnabled() {
        return data.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        data.setEnabled(enabled);
    }

    public List<AbstractPublishedPointModel<?>> getPoints() {
        List<AbstractPublishedPointModel<?>> list = new ArrayList<>();
        for (PP p : data.getPoints())
            list.add(p.asModel());
        return list;
    }

    @SuppressWarnings("unchecked")
    public void setPoints(List<JsonNode> points) throws IOException, ReflectiveOperationException {
        List<PP> list = new ArrayList<>();
        for (JsonNode node : points) {
            AbstractPublishedPointModel<?> model = data.getDefinition().getPublishedPointModelClass()
                    .getDeclaredConstructor().newInstance();
            RestConfiguration.MAPPER.readerForUpdating(model).readValue(node);
            list.add((PP) model.getData());
        }
        data.setPoints(list);
    }
}

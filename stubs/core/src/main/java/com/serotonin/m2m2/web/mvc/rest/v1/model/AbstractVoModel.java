package com.serotonin.m2m2.web.mvc.rest.v1.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.serotonin.m2m2.i18n.ProcessMessage;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.vo.AbstractVO;

/** Stand-in core: the REST model of a VO with an id, an xid and a name; validate() keeps the VO's messages. */
public abstract class AbstractVoModel<T extends AbstractVO<?>> extends AbstractRestModel<T> {
    private ProcessResult validationResult;

    public AbstractVoModel(T data) {
        super(data);
    }

    public int getId() {
        return data.getId();
    }

    public void setId(int id) {
        data.setId(id);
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

    public abstract String getModelType();

    /** Validates the VO; true where it has no messages. */
    public boolean validate() {
        validationResult = new ProcessResult();
        data.validate(validationResult);
        return !validationResult.getHasMessages();
    }

    /** The messages of the last validation, by property (null before one). */
    @JsonInclude(Include.NON_NULL)
    public List<ProcessMessage> getValidationMessages() {
        return validationResult == null || !validationResult.getHasMessages() ? null : validationResult.getMessages();
    }

    @JsonIgnore
    public ProcessResult getValidationResult() {
        return validationResult;
    }
}

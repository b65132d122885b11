package com.serotonin.m2m2.web.mvc.rest.v1.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** Stand-in core: a REST (JSON) view of an object; its properties read and write the object. */
public abstract class AbstractRestModel<T> {
    protected T data;

    public AbstractRestModel(T data) {
        this.data = data;
    }

    @JsonIgnore
    public T getData() {
        return data;
    }
}

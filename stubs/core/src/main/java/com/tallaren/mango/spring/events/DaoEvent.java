package com.tallaren.mango.spring.events;

import org.springframework.context.ApplicationEvent;
import org.springframework.core.ResolvableType;
import org.springframework.core.ResolvableTypeProvider;

/** Stand-in core: a VO that a DAO created, updated or deleted, published in the runtime context. */
public class DaoEvent<T> extends ApplicationEvent implements ResolvableTypeProvider {
    private static final long serialVersionUID = 1L;

    public enum Type {
        CREATE, UPDATE, DELETE
    }

    private final Type type;
    private final T vo;
    private final String originalXid;
    private final String initiatorId;

    public DaoEvent(Object source, Type type, T vo, String originalXid, String initiatorId) {
        super(source);
        this.type = type;
        this.vo = vo;
        this.originalXid = originalXid;
        this.initiatorId = initiatorId;
    }

    public Type getType() {
        return type;
    }

    public T getVo() {
        return vo;
    }

    public String getOriginalXid() {
        return originalXid;
    }

    public String getInitiatorId() {
        return initiatorId;
    }

    @Override
    public ResolvableType getResolvableType() {
        return ResolvableType.forClassWithGenerics(getClass(), ResolvableType.forInstance(vo));
    }
}

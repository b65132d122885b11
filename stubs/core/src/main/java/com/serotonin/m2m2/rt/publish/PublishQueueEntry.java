package com.serotonin.m2m2.rt.publish;

/** Stand-in core: a value waiting in a publisher's queue, with its published point. */
public class PublishQueueEntry<T, V> {
    private final T vo;
    private final V value;

    public PublishQueueEntry(T vo, V value) {
        this.vo = vo;
        this.value = value;
    }

    public T getVo() {
        return vo;
    }

    public V getValue() {
        return value;
    }
}

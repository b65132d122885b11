package com.serotonin.m2m2.rt.publish;

import java.util.LinkedList;

/** Stand-in core: the values a publisher has still to send, oldest first. */
public class PublishQueue<T, V> {
    private final LinkedList<PublishQueueEntry<T, V>> entries = new LinkedList<>();

    public synchronized void add(T vo, V value) {
        entries.add(new PublishQueueEntry<>(vo, value));
    }

    /** The oldest entry (left in the queue), or null. */
    public synchronized PublishQueueEntry<T, V> next() {
        return entries.peek();
    }

    public synchronized void remove(PublishQueueEntry<T, V> entry) {
        entries.remove(entry);
    }

    public synchronized int getSize() {
        return entries.size();
    }
}

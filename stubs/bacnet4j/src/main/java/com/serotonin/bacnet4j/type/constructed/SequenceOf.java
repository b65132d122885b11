package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

// Stand-in for the BACnet library's SequenceOf (called members only): an immutable list of values.
public class SequenceOf<E extends Encodable> extends Encodable implements Iterable<E> {
    private final List<E> values;

    public SequenceOf(List<E> values) {
        // Unmodifiable copy here, unlike the library's SequenceOf, which add and set change.
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<E> getValues() {
        return values;
    }

    public int size() {
        return values.size();
    }

    @Override
    public Iterator<E> iterator() {
        return values.iterator();
    }

    @Override
    protected Object[] parts() {
        return values.toArray();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

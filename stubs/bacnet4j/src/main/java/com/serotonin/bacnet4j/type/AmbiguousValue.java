package com.serotonin.bacnet4j.type;

import com.serotonin.bacnet4j.util.sero.ByteQueue;

import java.util.Arrays;

// Stand-in for the BACnet library's AmbiguousValue (called members only): a value kept as raw bytes.
public class AmbiguousValue extends Encodable {
    private final byte[] data;

    public AmbiguousValue(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    public void write(ByteQueue queue) {
        queue.push(data);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AmbiguousValue && Arrays.equals(data, ((AmbiguousValue) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        return "Ambiguous" + Arrays.toString(data);
    }
}

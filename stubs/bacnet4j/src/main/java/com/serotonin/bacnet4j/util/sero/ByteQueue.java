package com.serotonin.bacnet4j.util.sero;

import java.io.ByteArrayOutputStream;

// Stand-in for the BACnet library's ByteQueue (called members only): a FIFO of bytes.
public class ByteQueue {
    private byte[] buf = new byte[0];
    private int head;

    public void push(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(buf, head, buf.length - head);
        out.write(b, 0, b.length);
        buf = out.toByteArray();
        head = 0;
    }

    public void push(int b) {
        push(new byte[] { (byte) b });
    }

    public byte pop() {
        if (head >= buf.length)
            throw new ArrayIndexOutOfBoundsException("Queue is empty");
        return buf[head++];
    }

    public byte[] popAll() {
        byte[] result = new byte[buf.length - head];
        System.arraycopy(buf, head, result, 0, result.length);
        buf = new byte[0];
        head = 0;
        return result;
    }

    public int size() {
        return buf.length - head;
    }
}

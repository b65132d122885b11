package com.serotonin.m2m2.vo.pair;

/** Stand-in core: a pair of longs. */
public class LongPair {
    private long l1;
    private long l2;

    public LongPair() {
    }

    public LongPair(long l1, long l2) {
        this.l1 = l1;
        this.l2 = l2;
    }

    public long getL1() {
        return l1;
    }

    public void setL1(long l1) {
        this.l1 = l1;
    }

    public long getL2() {
        return l2;
    }

    public void setL2(long l2) {
        this.l2 = l2;
    }
}

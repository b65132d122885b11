package com.serotonin.m2m2.view.text;

import java.io.Serializable;

/** Stand-in core: the text of one state of a multistate point. */
public class MultistateValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private int key;
    /**
     * The core's multistate value also carries a colour for its state; this stub keeps only the
     * key and the text.
     */
    private String text;

    public MultistateValue() {
    }

    public MultistateValue(int key, String text) {
        this.key = key;
        this.text = text;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

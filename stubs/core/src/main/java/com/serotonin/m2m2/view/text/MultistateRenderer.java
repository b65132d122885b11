package com.serotonin.m2m2.view.text;

import java.util.ArrayList;
import java.util.List;

/** Stand-in core: the texts of the states of a multistate point. */
public class MultistateRenderer implements TextRenderer {
    private static final long serialVersionUID = 1L;
    private List<MultistateValue> multistateValues = new ArrayList<>();

    public List<MultistateValue> getMultistateValues() {
        return multistateValues;
    }

    public void setMultistateValues(List<MultistateValue> multistateValues) {
        this.multistateValues = multistateValues;
    }

    public void addMultistateValue(int key, String text) {
        multistateValues.add(new MultistateValue(key, text));
    }
}

package com.serotonin.m2m2.view.text;

import java.io.Serializable;

/** Stand-in core: how a data point's values are shown as text. */
public interface TextRenderer extends Serializable {
}

package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.i18n.TranslatableMessage;

/** Stand-in core: who set a point's value. */
public interface SetPointSource {
    String getSetPointSourceType();

    int getSetPointSourceId();

    TranslatableMessage getSetPointSourceMessage();

    void raiseRecursionFailureEvent();
}

package com.serotonin.m2m2.rt.script;

import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.dataImage.SetPointSource;

/** Stand-in core: a set point source with an annotation of its own for one set. */
public class OneTimePointAnnotation implements SetPointSource {
    private final SetPointSource source;
    private final String annotation;

    public OneTimePointAnnotation(SetPointSource source, String annotation) {
        this.source = source;
        this.annotation = annotation;
    }

    @Override
    public String getSetPointSourceType() {
        return source.getSetPointSourceType();
    }

    @Override
    public int getSetPointSourceId() {
        return source.getSetPointSourceId();
    }

    @Override
    public TranslatableMessage getSetPointSourceMessage() {
        return new TranslatableMessage("common.default", annotation);
    }

    @Override
    public void raiseRecursionFailureEvent() {
        source.raiseRecursionFailureEvent();
    }
}

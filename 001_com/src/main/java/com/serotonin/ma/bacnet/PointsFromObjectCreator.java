/*
 * Creates a data point from each given object bean, in list order on a timer thread, through
 * BACnetEditDwr.createPointFromObject. It exposes percent complete, the first error message and a
 * done flag for polling. The constructor schedules the task and stores it in the static instance.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.util.BackgroundContext;
import com.serotonin.m2m2.vo.User;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.timer.Task;

import java.util.List;

public class PointsFromObjectCreator extends Task {
    public static PointsFromObjectCreator instance;
    
    /**
     * Taken from the request on the constructing thread, because run executes on a timer thread,
     * where this user is set as the background context.
     */
    private final User user = Common.getHttpUser();
    private final Translations translations;
    private final BACnetEditDwr dwr;
    private final int deviceInstanceNumber;
    private final List<BACnetObjectBean> beans;
    private final boolean useObjectName;
    
    private double progress;
    private String message;
    private boolean done;
    
    public PointsFromObjectCreator(Translations translations, BACnetEditDwr dwr, int deviceInstanceNumber, List<BACnetObjectBean> beans, boolean useObjectName) {
        super("Points From Object Creator "+ deviceInstanceNumber);
        this.translations = translations;
        this.dwr = dwr;
        this.deviceInstanceNumber = deviceInstanceNumber;
        this.beans = beans;
        this.useObjectName = useObjectName;

        Common.timer.execute(this);
        instance = this;
    }

    public int getPercentComplete() {
        return (int)(progress * 100);
    }
    
    public boolean isDone() {
        return done;
    }

    public String getMessage() {
        return message;
    }

    public void run(long timestamp) {
        try{
            BackgroundContext.set(user);
            int index = 0;
            for (BACnetObjectBean bean : beans) {
                String message = dwr.createPointFromObject(translations, deviceInstanceNumber, bean, useObjectName);
                // The first non-null message stops the loop; later beans get no points and
                // progress keeps its last value.
                if (message != null) {
                    this.message = message;
                    return;
                }
                
                index++;
                // With three beans, progress goes 0.33, 0.67 and 1.0, read as 33, 66 and 100
                // percent; an empty list leaves it at 0.
                progress = (double)index / beans.size();
            }
        }
        finally{
            // Reached on normal end, on early return and when an exception is thrown, so pollers
            // always see done.
            done = true;
            BackgroundContext.remove();
        }
    }

    @Override
    public void rejected(RejectedTaskReason reason) {
        Common.backgroundProcessing.rejectedHighPriorityTask(reason);
    }

}

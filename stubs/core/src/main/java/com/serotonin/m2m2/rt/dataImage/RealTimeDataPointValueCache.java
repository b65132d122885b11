package com.serotonin.m2m2.rt.dataImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

/** Stand-in core: the latest values of the running points, as each user may see them. */
public class RealTimeDataPointValueCache {
    public static final RealTimeDataPointValueCache instance = new RealTimeDataPointValueCache();
    private final Map<Integer, DataPointRT> points = new ConcurrentSkipListMap<>();

    void add(DataPointRT rt) {
        points.put(rt.getId(), rt);
    }

    void remove(DataPointRT rt) {
        points.remove(rt.getId(), rt);
    }

    /** The running points that the user may read, in id order. */
    public List<RealTimeDataPointValue> getUserView(User user) {
        List<RealTimeDataPointValue> list = new ArrayList<>();
        for (DataPointRT rt : points.values())
            if (Permissions.hasDataPointReadPermission(user, rt.getVO()))
                list.add(new RealTimeDataPointValue(rt));
        return list;
    }
}

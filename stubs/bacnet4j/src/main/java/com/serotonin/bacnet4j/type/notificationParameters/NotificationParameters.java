package com.serotonin.bacnet4j.type.notificationParameters;

import com.serotonin.bacnet4j.type.Encodable;

// Stand-in for the BACnet library's NotificationParameters (called members only): the algorithm-specific part of
// an event notification.
public abstract class NotificationParameters extends Encodable {
}

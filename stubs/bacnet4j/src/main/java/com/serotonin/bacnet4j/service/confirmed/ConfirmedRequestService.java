package com.serotonin.bacnet4j.service.confirmed;

import com.serotonin.bacnet4j.service.Service;

// Stand-in for the BACnet library's ConfirmedRequestService (called members only): a request that is answered.
public abstract class ConfirmedRequestService extends Service {
}

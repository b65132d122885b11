package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.service.Service;

// Stand-in for the BACnet library's UnconfirmedRequestService (called members only): a message nobody answers.
public abstract class UnconfirmedRequestService extends Service {
}

package com.serotonin.bacnet4j.service.acknowledgement;

import com.serotonin.bacnet4j.service.Service;

// Stand-in for the BACnet library's AcknowledgementService (called members only): the answer to a request.
public abstract class AcknowledgementService extends Service {
}

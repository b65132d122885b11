/*
 * Mix-in that hides getChoiceId() and getNetworkPriority() from Jackson, so services are
 * serialized without those two values.
 */
package com.tallaren.mango.rest.v2.model.bacnet.type.constructed;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.serotonin.bacnet4j.npdu.NPCI;

public abstract class ServiceMixin {

    @JsonIgnore
    public abstract byte getChoiceId();

    @JsonIgnore
    public abstract NPCI.NetworkPriority getNetworkPriority();
}

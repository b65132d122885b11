package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.cloudConnect.server.ClientInfo;

/**
 * Interface for allocating local ports for remote-ports for new sessions as they get created
 *
 */
@FunctionalInterface
public interface PortAllocator {

    public Integer allocatePort(ClientInfo info);

}

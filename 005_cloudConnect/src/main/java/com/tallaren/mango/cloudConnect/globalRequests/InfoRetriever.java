package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.cloudConnect.server.ClientInfo;

import org.apache.sshd.common.session.Session;

/**
 * An interface for retrieving the client information
 *
 */
@FunctionalInterface
public interface InfoRetriever {
    /**
     * Retrieves the client information
     * @param session
     * @return the instance info
     */
    public ClientInfo retrieveInfo(Session session);

}

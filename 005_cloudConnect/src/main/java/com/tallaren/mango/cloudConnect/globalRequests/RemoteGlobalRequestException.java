/*
 * Marks a global request that the remote side answered with a non-OK status, as distinct from
 * local send failures.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import org.apache.sshd.common.session.Session;

/**
 * An exception from the remote side of a connection
 *
 */
public class RemoteGlobalRequestException extends GlobalRequestException {
    private static final long serialVersionUID = 1L;

    public RemoteGlobalRequestException(String globalRequestName, Session session, GlobalRequestStatus status) {
        super(globalRequestName, session, status);
    }

    public RemoteGlobalRequestException(String globalRequestName, Session session, Throwable cause) {
        super(globalRequestName, session, cause);
    }

    @Override
    public String getMessage() {
        // Prefixes the base message so logs show that the failure status came from the remote
        // side.
        return "Response from remote device: " + super.getMessage();
    }

}

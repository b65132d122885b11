/*
 * Unchecked failure of a custom SSH global request, recording the request name, the session, and a
 * GlobalRequestStatus that the handlers send back as the reply code.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import org.apache.sshd.common.session.Session;

public class GlobalRequestException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String globalRequestName;
    private final Session session;
    private final GlobalRequestStatus status;

    /**
     * Package-private, so only code in this package creates base instances directly; the subclass
     * exposes public constructors.
     */
    GlobalRequestException(String globalRequestName, Session session, GlobalRequestStatus status) {
        this.globalRequestName = globalRequestName;
        this.session = session;
        this.status = status;
    }

    /**
     * Wrapping a cause always sets the status to EXCEPTION.
     */
    GlobalRequestException(String globalRequestName, Session session, Throwable cause) {
        super(cause);
        this.globalRequestName = globalRequestName;
        this.session = session;
        this.status = GlobalRequestStatus.EXCEPTION;
    }

    public String getGlobalRequestName() {
        return globalRequestName;
    }

    public Session getSession() {
        return session;
    }

    public GlobalRequestStatus getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return "SSH global request " + globalRequestName + " failed with status " + this.status.toString() + " , session " + session.toString();
    }
}

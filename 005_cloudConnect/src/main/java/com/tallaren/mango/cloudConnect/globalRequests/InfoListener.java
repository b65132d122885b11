/*
 * Callback run by ClientInfoHandler once a client's info and forwarded ports are filled in.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.cloudConnect.server.ClientInfo;

import org.apache.sshd.common.session.Session;

@FunctionalInterface
public interface InfoListener {

    public void infoUpdated(Session session, ClientInfo info);

}

/*
 * Carries a server change to Spring listeners: its type, the affected client where there is one,
 * and the client set built by the server. The start state is read from the server when the event
 * is constructed, so it reflects publishing time, not when listeners run.
 */
package com.tallaren.mango.cloudConnect.server;

import com.tallaren.mango.cloudConnect.CloudConnectEvent;
import com.tallaren.mango.cloudConnect.StartState;

import java.util.Set;

public class CloudConnectServerEvent extends CloudConnectEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * RELOAD and START_STATE events are published with a null client.
	 */
	public static enum ServerEventType {
		RELOAD,
		START_STATE,
		CLIENT_INFO_UPDATE,
		CLIENT_DISCONNECT,
		CLIENT_CONNECT
	}

	private final ServerEventType eventType;

	private final StartState startState;
	private final ClientInfo client;
	private final Set<ClientInfo> clients;

	public CloudConnectServerEvent(CloudConnectServer source, ServerEventType eventType, Set<ClientInfo> clients, ClientInfo client) {
		super(source, CloudConnectComponent.SERVER);
		this.eventType = eventType;
		this.startState = source.getStartState();
		this.clients = clients;
		this.client = client;
	}

	public ServerEventType getEventType() {
		return eventType;
	}

	/**
	 * @return the startState
	 */
	public StartState getStartState() {
		return startState;
	}

	/**
	 * @return the client
	 */
	public ClientInfo getClient() {
		return client;
	}

	/**
	 * @return the clients
	 */
	public Set<ClientInfo> getClients() {
		return clients;
	}

}

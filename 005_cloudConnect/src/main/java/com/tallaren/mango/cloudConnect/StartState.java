package com.tallaren.mango.cloudConnect;

/**
 * Simple enum for Lifecycle state
 *
 */
public enum StartState {
	STOPPED,
	/**
	 * STARTING and STOPPING are transitional states between STOPPED and STARTED.
	 */
	STARTING,
	STARTED,
	STOPPING;
}

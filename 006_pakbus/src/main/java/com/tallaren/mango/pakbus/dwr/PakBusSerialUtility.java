/*
 * Serial-port form of PakBusUtility. setNetworkStreams opens the configured port through
 * Common.serialPortManager and hands its input and output streams to the PakBus Network. It keeps
 * the proxy so that shutdownNetworkImpl can close the same port.
 */
package com.tallaren.mango.pakbus.dwr;

import com.campbellsci.pakbus.Network;
import com.tallaren.mango.io.serial.SerialPortProxy;
import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.serotonin.m2m2.Common;

public class PakBusSerialUtility extends PakBusUtility {

	private SerialPortProxy proxy;
	private SerialParameters parameters;
	
	public PakBusSerialUtility(short networkAddress,
							   DataloggerConfiguration loggerConfiguration,
							   long networkPollPeriod,
							   SerialParameters serialParameters){
		
		super(networkAddress, loggerConfiguration, networkPollPeriod);
		this.parameters = serialParameters;
	}

	@Override
	protected void setNetworkStreams(Network network) throws Exception {
	    // Runs on each call, from initialize and from a network restart; in the restart path
	    // shutdownNetwork has already closed the previous port.
	    proxy = Common.serialPortManager.open("PakBus Utility",
	            this.parameters.getCommPortId(),
	            this.parameters.getBaudRate(),
	            this.parameters.getFlowControlIn(),
	            this.parameters.getFlowControlOut(),
	            this.parameters.getDataBits(),
	            this.parameters.getStopBits(),
	            this.parameters.getParity());
	    network.set_io_streams(proxy.getInputStream(), proxy.getOutputStream());
	}

	@Override
	protected void shutdownNetworkImpl() throws Exception{
	    Common.serialPortManager.close(proxy);
	}

}

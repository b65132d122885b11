/*
 * Opens the configured serial port through the platform's serial port manager and gives its
 * streams to the PakBus Network. Each reconnect closes this source's previous port proxy first. If
 * the port is still owned after that, it refuses with a translated port-in-use message. LOCK keeps
 * reconnect and shutdown from touching the proxy at once.
 */
package com.tallaren.mango.pakbus.rt;

import com.campbellsci.pakbus.Network;
import com.tallaren.mango.io.serial.SerialPortException;
import com.tallaren.mango.io.serial.SerialPortProxy;
import com.tallaren.mango.pakbus.vo.PakBusSerialDataSourceVO;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PakBusSerialDataSourceRT extends PakBusDataSourceRT<PakBusSerialDataSourceVO> {
	private final Log LOG = LogFactory.getLog(PakBusSerialDataSourceRT.class);
	private SerialPortProxy proxy;
	private final Object LOCK = new Object();
	
	public PakBusSerialDataSourceRT(PakBusSerialDataSourceVO vo) {
		super(vo);
	}
	
	@Override
	protected void setNetworkStreamsImpl(Network network) throws Exception {
		synchronized(LOCK){
			if(this.proxy != null){
				try {
					// A failed close is only logged, so the reconnect still goes on to the
					// ownership check below.
					Common.serialPortManager.close(proxy);
				} catch (SerialPortException e) {
					LOG.error(e.getMessage(), e);
				}
			}
			
			// This runs after this source's own proxy has been closed, so if the port is still
			// owned, opening stops here rather than contending for it.
			if (Common.serialPortManager.portOwned(vo.getCommPortId())) {
				throw new Exception(new TranslatableMessage("event.serial.portInUse", 
						vo.getCommPortId()).translate(Common.getTranslations()));
			}
			
			// The port is opened with the baud rate, flow control, data bits, stop bits and parity
			// from the VO, and the proxy is kept for the next close.
			proxy = Common.serialPortManager.open(
					"Mango PakBus Serial Data Source",
					vo.getCommPortId(), 
					vo.getBaudRate(), 
					vo.getFlowControlIn(), 
					vo.getFlowControlOut(), 
					vo.getDataBits(), 
					vo.getStopBits(),
					vo.getParity());
			
			network.set_io_streams(proxy.getInputStream(), proxy.getOutputStream());
		}
	}

	@Override
	protected void shutdownNetwork() throws Exception {
		synchronized(LOCK){
			Common.serialPortManager.close(proxy);
		}
	}
}

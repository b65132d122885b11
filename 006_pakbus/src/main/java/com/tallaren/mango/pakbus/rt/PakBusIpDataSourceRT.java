/*
 * Opens a TCP connection to the data source's configured address and port and gives its input and
 * output streams to the PakBus Network, closing any earlier socket first. PakBusNetworkPoller
 * calls setNetworkStreamsImpl while the runtime's networkActive flag is false. LOCK keeps a
 * reconnect and a shutdown from running at once on the same socket.
 */
package com.tallaren.mango.pakbus.rt;

import com.campbellsci.pakbus.Network;
import com.tallaren.mango.pakbus.vo.PakBusIpDataSourceVO;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PakBusIpDataSourceRT extends PakBusDataSourceRT<PakBusIpDataSourceVO> {
	private final Log LOG = LogFactory.getLog(PakBusIpDataSourceRT.class);
	private Socket socket;
	private final Object LOCK = new Object();
	
	public PakBusIpDataSourceRT(PakBusIpDataSourceVO vo) {
		super(vo);
	}
	
	@Override
	protected void setNetworkStreamsImpl(Network network) throws Exception {
		synchronized(LOCK){
			//Close existing socket if required
			try{
				if(this.socket != null)
					this.socket.close();
			}catch(Exception e){
				LOG.error(e.getMessage(), e);
			}
			//Open a new connection
			this.socket = new Socket();
			// The same millisecond value is the read timeout here and the connect timeout below,
			// so a blocked read throws a SocketTimeoutException after that time.
			this.socket.setSoTimeout(vo.getSocketTimeout());
			this.socket.connect(new InetSocketAddress(vo.getInetAddress(), vo.getPort()), vo
				.getSocketTimeout());
			//Ensure we are connected
			if (!this.socket.isConnected()) {
				this.socket.close();
				throw new Exception("Socket connection failed.");
			}
			
			network.set_io_streams(this.socket.getInputStream(), this.socket.getOutputStream());
		}
	}

	@Override
	protected void shutdownNetwork() throws Exception {
		synchronized(LOCK){
			this.socket.close();
		}
	}
	
}

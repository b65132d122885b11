package com.serotonin.bacnet4j.npdu.mstp;

import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.npdu.NetworkIdentifier;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.constructed.Address;

// Stand-in for the BACnet library's MstpNetwork (called members only): stations on the same comm port, or on ports
// of one line that hear each other (see MasterNode), reach each other in-process, each at its station number.
public class MstpNetwork extends Network {
    private final MstpNode node;

    public MstpNetwork(MstpNode node, int localNetworkNumber) {
        super(localNetworkNumber);
        this.node = node;
    }

    @Override
    public NetworkIdentifier getNetworkIdentifier() {
        return new MstpNetworkIdentifier(node.getCommPortId());
    }

    @Override
    public String getBroadcastDomain() {
        return "mstp/" + node.getCommPortId();
    }

    @Override
    public boolean reaches(Network other) {
        return other instanceof MstpNetwork && node.sharesWire(((MstpNetwork) other).node);
    }

    @Override
    public Address getLocalAddress() {
        return NetworkUtils.toAddress(getLocalNetworkNumber(), Integer.toString(node.getThisStation() & 0xFF));
    }

    @Override
    public void initialize() throws Exception {
        node.initialize();
    }

    @Override
    public void terminate() {
        node.terminate();
    }
}

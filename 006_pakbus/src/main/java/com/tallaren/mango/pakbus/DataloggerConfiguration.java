/*
 * Holds the connection settings for one PakBus datalogger, checks them for negative values, and
 * writes them to Java serialization in a fixed, versioned layout. The settings are filled through
 * the setters or through the fields marked for JSON. The validate method reports each negative
 * field separately. The writeObject and readObject methods must list the fields in the same order
 * after the version number.
 */
package com.tallaren.mango.pakbus;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.i18n.ProcessResult;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DataloggerConfiguration implements Serializable, JsonSerializable {

    @JsonProperty
    private short address;

    /**
     * Starts at 0, so a new configuration has no neighbor address unless one is set.
     */
    @JsonProperty
    private short neighborAddress = 0;

    /**
     * Starts at 5000, as does tableRequestRetryDelay, when an object is built with a constructor.
     */
    @JsonProperty
    private int roundTripTime = 5000;

    @JsonProperty
    private int securityCode;

    @JsonProperty
    private int tableRequestRetryDelay = 5000;

    /**
     * The fixed value of -1 keeps the stream class identity stable, while the version number
     * written by writeObject marks the layout of the fields.
     */
    private static final long serialVersionUID = -1;

    // Version numbers for safe serialization.
    private static final int version = 1;

    /**
     * @return the address
     */
    public short getAddress() {
        return address;
    }

    /**
     * @param address
     *            the address to set
     */
    public void setAddress(short address) {
        this.address = address;
    }

    /**
     * @return the neighborAddress
     */
    public short getNeighborAddress() {
        return neighborAddress;
    }

    /**
     * @param neighborAddress
     *            the neighborAddress to set
     */
    public void setNeighborAddress(short neighborAddress) {
        this.neighborAddress = neighborAddress;
    }

    /**
     * @return the roundTripTime
     */
    public int getRoundTripTime() {
        return roundTripTime;
    }

    /**
     * @param roundTripTime
     *            the roundTripTime to set
     */
    public void setRoundTripTime(int roundTripTime) {
        this.roundTripTime = roundTripTime;
    }

    /**
     * @return the securityCode
     */
    public int getSecurityCode() {
        return securityCode;
    }

    /**
     * @param securityCode
     *            the securityCode to set
     */
    public void setSecurityCode(int securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * @return the tableRequestRetryDelay
     */
    public int getTableRequestRetryDelay() {
        return tableRequestRetryDelay;
    }

    /**
     * @param tableRequestRetryDelay
     *            the tableRequestRetryDelay to set
     */
    public void setTableRequestRetryDelay(int tableRequestRetryDelay) {
        this.tableRequestRetryDelay = tableRequestRetryDelay;
    }

    /**
     * Each check stands alone, so a configuration with three negative fields adds three messages,
     * each keyed by its field name, and zero counts as valid for every field.
     */
    public void validate(ProcessResult response) {
        if (this.address < 0)
            response.addContextualMessage("address", "validate.cannotBeNegative");
        if (this.neighborAddress < 0)
            response.addContextualMessage("neighborAddress", "validate.cannotBeNegative");
        if (this.roundTripTime < 0)
            response.addContextualMessage("roundTripTime", "validate.cannotBeNegative");
        if (this.securityCode < 0)
            response.addContextualMessage("securityCode", "validate.cannotBeNegative");
        if (this.tableRequestRetryDelay < 0)
            response.addContextualMessage("tableRequestRetryDelay", "validate.cannotBeNegative");
    }

    /**
     * The version comes first so readObject can choose a layout before reading anything; the field
     * order here (short, short, int, int, int) is the order readObject relies on.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeShort(address);
        out.writeShort(neighborAddress);
        out.writeInt(roundTripTime);
        out.writeInt(securityCode);
        out.writeInt(tableRequestRetryDelay);
    }

    /**
     * Java runs no constructor of this class during deserialization, so any field not read here
     * stays at zero rather than at the 5000 defaults.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();

        // Unknown versions leave the fields untouched.
        if (ver == 1) {
            address = in.readShort();
            neighborAddress = in.readShort();
            roundTripTime = in.readInt();
            securityCode = in.readInt();
            tableRequestRetryDelay = in.readInt();
        }
    }

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
    }

    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
    }
}

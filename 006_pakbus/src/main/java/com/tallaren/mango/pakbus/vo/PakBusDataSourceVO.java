/*
 * Holds the saved settings shared by PakBus data sources: the poll period, quantize flag, this
 * node's network address, the datalogger list and the network handler's poll period. It validates
 * those settings and declares the data source's event types with their export codes. It carries
 * them through Java serialization with a version number. In JSON, the two period types travel as
 * text codes, while the other fields are handled through their JsonProperty annotations.
 */
package com.tallaren.mango.pakbus.vo;

import com.tallaren.mango.pakbus.DataloggerConfiguration;
import com.tallaren.mango.pakbus.rt.PakBusDataSourceRT;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.m2m2.vo.event.EventTypeVO;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class PakBusDataSourceVO<T> extends DataSourceVO<PakBusDataSourceVO<T>> {
	
	//pollPeriodType
	private int updatePeriodType = Common.TimePeriods.MINUTES;
	//pollPeriods
	@JsonProperty
	private int updatePeriods = 5;
	//quantize
	@JsonProperty
	private boolean quantize;
	//'this' network address
	@JsonProperty
	private short nodeAddress = 1000;
	//List of DataloggerConfiguration beans
	@JsonProperty
	private List<DataloggerConfiguration> dataloggers;
	
	//The period at which the network handler runs
    private int networkPollPeriodType = Common.TimePeriods.MILLISECONDS;
	/**
	 * Only the count is a JSON property; networkPollPeriodType is written and read by its code in
	 * jsonWrite and jsonRead.
	 */
	@JsonProperty
    private int networkPollPeriods = 100;
    
	/**
	 * Every new VO starts with one logger at address 10, no explicit neighbor, a round trip time
	 * of 1000 and security code 0. This means the "must have one logger" check passes unless the
	 * list is emptied.
	 */
	public PakBusDataSourceVO() {
		this.dataloggers = new ArrayList<>();
		DataloggerConfiguration defaultConfig = new DataloggerConfiguration();
		defaultConfig.setAddress((short)10);
		defaultConfig.setNeighborAddress((short)0); //No Explicit Neighbor
		defaultConfig.setRoundTripTime(1000);
		defaultConfig.setSecurityCode(0);
		this.dataloggers.add(defaultConfig);
	}
	
	
	
    public int getUpdatePeriodType() {
        return updatePeriodType;
    }

    public void setUpdatePeriodType(int updatePeriodType) {
        this.updatePeriodType = updatePeriodType;
    }

    public int getUpdatePeriods() {
        return updatePeriods;
    }

    public void setUpdatePeriods(int updatePeriods) {
        this.updatePeriods = updatePeriods;
    }

    public boolean isQuantize() {
        return quantize;
    }

    public void setQuantize(boolean quantize) {
        this.quantize = quantize;
    }

    public short getNodeAddress() {
        return nodeAddress;
    }

    public void setNodeAddress(short nodeAddress) {
        this.nodeAddress = nodeAddress;
    }

    public List<DataloggerConfiguration> getDataloggers() {
        return dataloggers;
    }

    public void setDataloggers(List<DataloggerConfiguration> dataloggers) {
        this.dataloggers = dataloggers;
    }

    public int getNetworkPollPeriodType() {
        return networkPollPeriodType;
    }

    public void setNetworkPollPeriodType(int networkPollPeriodType) {
        this.networkPollPeriodType = networkPollPeriodType;
    }

    public int getNetworkPollPeriods() {
        return networkPollPeriods;
    }

    public void setNetworkPollPeriods(int networkPollPeriods) {
        this.networkPollPeriods = networkPollPeriods;
    }
    
	@Override
	public void validate(ProcessResult response) {
		super.validate(response);
		// The period type is an integer code and must be one of the platform's known time period
		// ids.
		if (!Common.TIME_PERIOD_CODES.isValidId(updatePeriodType))
            response.addContextualMessage("updatePeriodType", "validate.invalidValue");
        if (updatePeriods <= 0)
            response.addContextualMessage("updatePeriods", "validate.greaterThanZero");
        // nodeAddress is a short, so only 1 to 32767 pass this check.
        if(nodeAddress <= 0)
        	response.addContextualMessage("nodeAddress", "validate.greaterThanZero");
        
        // A null or empty list adds one mustHaveOneLogger message. Otherwise each configuration
        // adds its own messages to the same response.
        if(dataloggers != null && dataloggers.size() != 0){
        	for(DataloggerConfiguration config : dataloggers)
        		config.validate(response);
        }else{
        	response.addContextualMessage("dataloggers", "validate.mustHaveOneLogger");
        }
        
        // Both network poll settings are checked the same way as the update period, for example
        // 100 with the MILLISECONDS code passes.
        if (!Common.TIME_PERIOD_CODES.isValidId(this.networkPollPeriodType))
            response.addContextualMessage("networkPollPeriodType", "validate.invalidValue");
        
        if (this.networkPollPeriods <= 0)
            response.addContextualMessage("networkPollPeriods", "validate.greaterThanZero");
	}
	
	//
    // /// Event types
    //

	protected void addEventTypes(List<EventTypeVO> ets) {
		// Declares six event types. The poll-aborted type is made with the dedicated helper, and
		// the others use translated descriptions.
		ets.add(createEventType(PakBusDataSourceRT.DATA_SOURCE_EXCEPTION_EVENT, new TranslatableMessage("event.ds.dataSource")));
		ets.add(createPollAbortedEventType(PakBusDataSourceRT.POLL_ABORTED_EVENT));
		ets.add(createEventType(PakBusDataSourceRT.PAKBUS_GET_TABLE_DEFS_FAILED_EVENT, new TranslatableMessage("pakbus.event.getTableDefinitionsFailedDesc")));
		ets.add(createEventType(PakBusDataSourceRT.PAKBUS_LOGGER_INIT_FAILED_EVENT, new TranslatableMessage("pakbus.event.loggerInitFailedDesc")));
		ets.add(createEventType(PakBusDataSourceRT.PAKBUS_DATA_COLLECT_FAILED_EVENT, new TranslatableMessage("pakbus.event.dataCollectFailedDesc")));
		ets.add(createEventType(PakBusDataSourceRT.PAKBUS_GET_VALUE_FAILED_EVENT, new TranslatableMessage("pakbus.event.getValueFailedDesc")));
	}
	
	/**
	 * Static and shared by all instances, it maps each event id declared above to its export code
	 * string.
	 */
	private static final ExportCodes EVENT_CODES = new ExportCodes();

	static {
        EVENT_CODES.addElement(PakBusDataSourceRT.DATA_SOURCE_EXCEPTION_EVENT, "DATA_SOURCE_EXCEPTION");
        EVENT_CODES.addElement(PakBusDataSourceRT.POLL_ABORTED_EVENT, "POLL_ABORTED");
        EVENT_CODES.addElement(PakBusDataSourceRT.PAKBUS_GET_TABLE_DEFS_FAILED_EVENT, "PAKBUS_GET_TABLE_DEFS_FAILED_EVENT");
        EVENT_CODES.addElement(PakBusDataSourceRT.PAKBUS_LOGGER_INIT_FAILED_EVENT, "PAKBUS_LOGGER_INIT_FAILED_EVENT");
        EVENT_CODES.addElement(PakBusDataSourceRT.PAKBUS_DATA_COLLECT_FAILED_EVENT, "PAKBUS_DATA_COLLECT_FAILED_EVENT");
        EVENT_CODES.addElement(PakBusDataSourceRT.PAKBUS_GET_VALUE_FAILED_EVENT, "PAKBUS_GET_VALUE_FAILED_EVENT");
    }
	
    public ExportCodes getEventCodes() {
        return EVENT_CODES;
    }
    
    public int getPollAbortedExceptionEventId() {
        return PakBusDataSourceRT.POLL_ABORTED_EVENT;
    }

    
    /**
     * Returns a new locator with its own defaults and no link to this VO's settings.
     */
    @Override
    public PakBusPointLocatorVO createPointLocator() {
        return new PakBusPointLocatorVO();
    }
	
	//
    // /// Serialization
    //
    private static final long serialVersionUID = -1;
    /**
     * readObject accepts version 1 and version 2. The write order in writeObject must match the
     * version 2 branch read for read.
     */
    private static final int version = 2;

    /**
     * Writes the version first, then the fields in a fixed order: the two update period ints,
     * quantize, nodeAddress, the logger list, and the two network poll ints.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(version);
        out.writeInt(updatePeriodType);
        out.writeInt(updatePeriods);
        out.writeBoolean(quantize);
        out.writeShort(nodeAddress);
        out.writeObject(dataloggers);
        out.writeInt(networkPollPeriodType);
        out.writeInt(networkPollPeriods);
    }

    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException {
        int ver = in.readInt();

        // Version 1 streams end after the logger list. They carry no network poll settings.
        if (ver == 1) {
            updatePeriodType = in.readInt();
            updatePeriods = in.readInt();
            quantize = in.readBoolean();
            nodeAddress = in.readShort();
            try{
            	this.dataloggers = (List<DataloggerConfiguration>) in.readObject();
            }catch(ClassNotFoundException e){
            	// readObject here declares only IOException, so a missing class for the logger
            	// list is wrapped in one.
            	throw new IOException(e);
            }
            //Version 1 has no network poll settings, use the defaults
            this.networkPollPeriodType = Common.TimePeriods.MILLISECONDS;
            this.networkPollPeriods = 100;
        }else if(ver == 2) {
            updatePeriodType = in.readInt();
            updatePeriods = in.readInt();
            quantize = in.readBoolean();
            nodeAddress = in.readShort();
            try{
            	this.dataloggers = (List<DataloggerConfiguration>) in.readObject();
            }catch(ClassNotFoundException e){
            	throw new IOException(e);
            }
            // The two extra ints that version 2 appends after the logger list.
            networkPollPeriodType = in.readInt();
            networkPollPeriods = in.readInt();
        }
    }
    
//
    // /
    // / Convert to JSON
    // /

    @Override
    public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
        // The superclass handles the JsonProperty fields. The two period types are integers and
        // are written here as their text codes instead.
        super.jsonWrite(writer);
        writeUpdatePeriodType(writer, updatePeriodType);
        // For the default MILLISECONDS id this writes the platform's text code for that id.
        writer.writeEntry("networkPollPeriodType", Common.TIME_PERIOD_CODES.getCode(networkPollPeriodType));

    }

    //
    // /
    // / Convert from JSON
    // /
    //
    @Override
    public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
        super.jsonRead(reader, jsonObject);

        // A null result means the entry is absent, and the current value is kept.
        Integer value = readUpdatePeriodType(jsonObject);
        if (value != null)
            updatePeriodType = value;

        // An absent entry keeps the current type. A present one must be a known code.
        String text = jsonObject.getString("networkPollPeriodType");
        if (text != null) {
            // getId returns -1 for an unknown code, which leads to an error listing the accepted
            // codes. The field already holds -1 when the error is thrown.
            networkPollPeriodType = Common.TIME_PERIOD_CODES.getId(text);
            if (networkPollPeriodType == -1)
                throw new TranslatableJsonException("emport.error.invalid", "networkPollPeriodType", text,
                        Common.TIME_PERIOD_CODES.getCodeList());
        }
    }
}

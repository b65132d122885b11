/*
 * Reads one remote BACnet device's object list on a timer thread and builds a bean for each
 * object, with a data type chosen from its object type. It then reads names, values, units and
 * state texts, filling those beans in as each value arrives. The constructor schedules the task
 * itself, so building one starts the work. A poller calls populateResult, which under lock hands
 * over the sorted object list once and afterwards drains the beans updated since the previous
 * call. runImpl registers a BACnetDiscoveryData with the shared manager before any request, and
 * cancel clears that manager and sets the flag the read listener returns to stop reading.
 */
package com.serotonin.ma.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.bacnet4j.util.DiscoveryUtils;
import com.serotonin.bacnet4j.util.PropertyReferences;
import com.serotonin.bacnet4j.util.PropertyValues;
import com.serotonin.bacnet4j.util.ReadListener;
import com.serotonin.bacnet4j.util.RequestUtils;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;
import com.serotonin.timer.RejectedTaskReason;
import com.serotonin.timer.Task;
import com.serotonin.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectListRetriever extends Task {
    static final Log LOG = LogFactory.getLog(ObjectListRetriever.class);
    /**
     * Latest retriever built; the constructor assigns it right after scheduling, so pollers reach
     * the running task through this field.
     */
    public static ObjectListRetriever instance;

    /**
     * Guards oids, beans, oidsReceived and the discoveryData updates, which the timer thread
     * writes and populateResult reads and resets from another thread.
     */
    final Object lock = new Object();
    private final LocalDevice localDevice;
    final RemoteDevice d;
    /**
     * When true, run releases localDevice through LocalDeviceFactory once the task ends, whether
     * it succeeded or failed.
     */
    final boolean closeLocalDevice;

    /**
     * Beans for the whole object list, waiting to be sent; runImpl sets it once and populateResult
     * nulls it after the first hand-off.
     */
    List<BACnetObjectBean> oids;
    /**
     * Beans changed by the read listener since the last poll; because it is a set, a bean reported
     * for several properties between two polls is sent once.
     */
    final Set<BACnetObjectBean> beans = new HashSet<BACnetObjectBean>();
    volatile boolean done;
    boolean oidsReceived;
    /**
     * Fraction of property reads finished, from 0 to 1, as reported by the read listener.
     */
    double progress;
    boolean cancelled;
    volatile String errorMessage;
    BACnetDiscoveryData discoveryData;

    /**
     * Scheduling on Common.timer happens here, so construction alone starts the retrieval;
     * closeLocalDevice set to true makes this task release localDevice at the end.
     */
    public ObjectListRetriever(LocalDevice localDevice, RemoteDevice d, boolean closeLocalDevice) {
        super("BACnet Object List Retriever "+ d.getInstanceNumber());
        this.localDevice = localDevice;
        this.d = d;
        this.closeLocalDevice = closeLocalDevice;

        Common.timer.execute(this);
        instance = this;
    }

    /**
     * Returns true when the poller can stop: after cancel, after an error, or once run has ended.
     * The first call after the object list arrives adds the device fields and deviceObjects; every
     * call adds progress, error, any pending beans and done.
     */
    public boolean  populateResult(ProcessResult result) {
        boolean finished;
        synchronized (lock) {
            result.addData("progress", getPercentComplete());
            result.addData("error", errorMessage);

            if (oids != null) {
                result.addData("deviceId", d.getInstanceNumber());
                result.addData("deviceName", d.getName());
                result.addData("deviceNetwork", d.getAddress().getNetworkNumber().intValue());
                result.addData("deviceMac", NetworkUtils.toString(d.getAddress().getMacAddress()));
                result.addData("deviceDescription", BACnetDiscovery.getDeviceDescription(d));
                // Orders by type description, then by ascending instance number: two objects of
                // the same type with instances 7 and 3 come out as 3, then 7.
                Collections.sort(oids, new Comparator<BACnetObjectBean>() {
                    public int compare(BACnetObjectBean o1, BACnetObjectBean o2) {
                        int i = StringUtils.compareStrings(o1.getObjectTypeDescription(), o2.getObjectTypeDescription(), true);
                        if (i == 0)
                            i = o1.getInstanceNumber() - o2.getInstanceNumber();
                        return i;
                    }
                });
                result.addData("deviceObjects", oids);
                // Clearing the field means the device header and full list go out on one poll
                // only; later polls carry just the updated beans.
                oids = null;
            }

            if (!beans.isEmpty()) {
                result.addData("beans", new ArrayList<BACnetObjectBean>(beans));
                // Copying and clearing under the lock means each update is reported on one poll,
                // and a bean shows up again only if the listener touches it again.
                beans.clear();
            }

            // done is set in run's finally, so finished also turns true when runImpl throws an
            // exception whose message is null.
            finished = cancelled || errorMessage != null || done;
            result.addData("done", finished);
        }
        return finished;
    }

     @Override
     public boolean cancel() {
         // The read listener returns this flag, which stops readProperties; the check in runImpl
         // skips the reads entirely if cancel comes before they begin.
         cancelled = true;
         // Clears the whole manager, not only this task's discovery data.
         BACnetDiscoveryDataManager.instance.clearAllData();
         return super.cancel();
    }

    /**
     * Returns 0 until the list arrives, then 10 plus 90 percent of read progress: progress 0.5
     * gives 10 + 45 = 55, and progress 1.0 gives 100.
     */
    int getPercentComplete() {
        if (!oidsReceived)
            return 0;
        return 10 + (int)(progress * 90);
    }

    /**
     * Any exception from runImpl is logged and its message kept as errorMessage, which
     * populateResult reports and which ends polling.
     */
    public void run(long runtime) {
        try {
            runImpl();
        }
        catch (Exception e) {
            LOG.warn(e);
            errorMessage = e.getMessage();
        }
        finally {
            // Set even on failure, so populateResult can report the run as finished.
            done = true;

            if (closeLocalDevice)
                LocalDeviceFactory.releaseLocalDevice(localDevice,null);
        }
    }

    @SuppressWarnings("unchecked")
    public void runImpl() throws Exception {
        // Registered before any network request, so the listener always has a discoveryData to add
        // beans to.
        discoveryData = new BACnetDiscoveryData(d);
        BACnetDiscoveryDataManager.instance.addData(discoveryData);

        // get extended information from the device.
        DiscoveryUtils.getExtendedDeviceInformation(localDevice, d);

        // This local list of identifiers hides the oids field of beans, which is set only after
        // the map below is built.
        List<ObjectIdentifier> oids;

        // Get the object list as a simple property.
        oids = ((SequenceOf<ObjectIdentifier>)RequestUtils.sendReadPropertyAllowNull(localDevice, d, d
                .getObjectIdentifier(), PropertyIdentifier.objectList)).getValues();

        // Create property references for all new objects.
        PropertyReferences refs = new PropertyReferences();
        // Keyed by identifier so the listener can find the bean each value belongs to; if an
        // identifier is repeated in the list, only the last bean for it is kept.
        final Map<ObjectIdentifier, BACnetObjectBean> objectProperties = new HashMap<ObjectIdentifier, BACnetObjectBean>();
        for (ObjectIdentifier oid : oids) {
            addPropertyReferences(refs, oid);

            // Add the new object to the result.
            BACnetObjectBean bean = new BACnetObjectBean();
            bean.setObjectTypeId(oid.getObjectType().intValue());
            bean.setObjectTypeDescription(oid.getObjectType().toString());
            bean.setInstanceNumber(oid.getInstanceNumber());
            // COV support comes from the device's supported services, so every object of one
            // device gets the same flag.
            bean.setCov(d.getServicesSupported().isSubscribeCov());

            if (ObjectType.binaryInput.equals(oid.getObjectType()) || ObjectType.binaryOutput.equals(oid.getObjectType())
                    || ObjectType.binaryValue.equals(oid.getObjectType())) {
                // Binary
                bean.setDataTypeId(DataTypes.BINARY);
                // Placeholders for the inactive and active texts, filled in during the retrieval.
                bean.getUnitsDescription().add("");
                // The two slots at index 0 and 1 let the inactiveText and activeText results set
                // them in place; set on an empty list would throw.
                bean.getUnitsDescription().add("");
            }
            else if (ObjectType.multiStateInput.equals(oid.getObjectType())
                    || ObjectType.multiStateOutput.equals(oid.getObjectType())
                    || ObjectType.multiStateValue.equals(oid.getObjectType())
                    || ObjectType.lifeSafetyPoint.equals(oid.getObjectType())
                    || ObjectType.lifeSafetyZone.equals(oid.getObjectType()))
                // Multistate
                bean.setDataTypeId(DataTypes.MULTISTATE);
            else if (ObjectType.characterstringValue.equals(oid.getObjectType()))
                // Alphanumeric
                bean.setDataTypeId(DataTypes.ALPHANUMERIC);
            else
                // Numeric
                bean.setDataTypeId(DataTypes.NUMERIC);

            objectProperties.put(oid, bean);
        }

        synchronized (lock) {
            // Publishes the list for the next poll; the listener keeps mutating these same bean
            // objects afterwards.
            this.oids = new ArrayList<BACnetObjectBean>(objectProperties.values());
            oidsReceived = true;
        }

        // Retrieve the property values.
        if (!cancelled) {
            // Each value read calls progress with the fraction done; returning true from it stops
            // the remaining reads.
            RequestUtils.readProperties(localDevice, d, refs, new ReadListener() {
                public boolean progress(double prog, int deviceId, ObjectIdentifier oid, PropertyIdentifier pid,
                        UnsignedInteger pin, Encodable value) {
                    ObjectListRetriever.this.progress = prog;
                    BACnetObjectBean bean = objectProperties.get(oid);

                    try {
                        if (bean != null) {
                            if (pid.equals(PropertyIdentifier.objectName))
                                bean.setObjectName(PropertyValues.getString(value));
                            else if (pid.isOneOf(PropertyIdentifier.presentValue, PropertyIdentifier.averageValue))
                                // the last one set will win.
                                bean.setPresentValue(PropertyValues.getString(value));
                            else if (pid.equals(PropertyIdentifier.modelName))
                                // The model name is shown as the present value of the device object
                                bean.setPresentValue(PropertyValues.getString(value));
                            else if (pid.isOneOf(PropertyIdentifier.units, PropertyIdentifier.outputUnits))
                                bean.getUnitsDescription().add(PropertyValues.getString(value));
                            else if (pid.equals(PropertyIdentifier.inactiveText)) {
                                Encodable e = PropertyValues.getNullOnError(value);
                                // When the value is an error, the inactive text falls back to "0";
                                // the active text below falls back to "1".
                                bean.getUnitsDescription().set(0, e == null ? "0" : e.toString());
                            }
                            else if (pid.equals(PropertyIdentifier.activeText)) {
                                Encodable e = PropertyValues.getNullOnError(value);
                                bean.getUnitsDescription().set(1, e == null ? "1" : e.toString());
                            }
                            else if (pid.equals(PropertyIdentifier.stateText)) {
                                // State texts are appended after any existing entries; multistate
                                // beans get no placeholders, so the first state text lands at
                                // index 0.
                                try {
                                    for (CharacterString state : (SequenceOf<CharacterString>) value)
                                        bean.getUnitsDescription().add(state.toString());
                                }
                                catch (RuntimeException e) {
                                    LOG.warn("Error in stateText result", e);
                                }
                            }
                            else if (pid.equals(PropertyIdentifier.description))
                                bean.setDescription(PropertyValues.getString(value, null));
                        }
                    }
                    catch (Exception e) {
                        //If there is an exception reading properties we'll continue on
                        LOG.warn("Error while reading properties.", e);
                    }
                    // Added under the lock so populateResult cannot copy and clear beans halfway
                    // through; discoveryData only collects beans while the task is not cancelled.
                    synchronized (lock) {
                        beans.add(bean);
                        if (!cancelled)
                            discoveryData.addBean(bean);
                    }

                    return cancelled;
                }
            });
        }
    }

    /**
     * Every object gets name and description; the first matching type branch decides the rest, so
     * lifeSafetyPoint and lifeSafetyZone get only presentValue, from the first branch.
     */
    private static void addPropertyReferences(PropertyReferences refs, ObjectIdentifier oid) {
        // Always want the object name.
        refs.add(oid, PropertyIdentifier.objectName);

        // Always want the description
        refs.add(oid, PropertyIdentifier.description);

        ObjectType type = oid.getObjectType();
        if (type.isOneOf(ObjectType.accessDoor, ObjectType.lifeSafetyPoint, ObjectType.lifeSafetyZone,
                ObjectType.schedule, ObjectType.calendar, ObjectType.characterstringValue))
            refs.add(oid, PropertyIdentifier.presentValue);
        else if (type.isOneOf(ObjectType.accumulator)) {
            refs.add(oid, PropertyIdentifier.units);
            refs.add(oid, PropertyIdentifier.presentValue);
        }
        else if (type.isOneOf(ObjectType.averaging)) {
            refs.add(oid, PropertyIdentifier.units);
            refs.add(oid, PropertyIdentifier.averageValue);
        }
        else if (type.isOneOf(ObjectType.analogInput, ObjectType.analogOutput, ObjectType.analogValue,
                ObjectType.pulseConverter)) {
            refs.add(oid, PropertyIdentifier.units);
            refs.add(oid, PropertyIdentifier.presentValue);
        }
        else if (type.isOneOf(ObjectType.binaryInput, ObjectType.binaryOutput, ObjectType.binaryValue)) {
            // These fill the two placeholder slots set up for binary beans in runImpl.
            refs.add(oid, PropertyIdentifier.inactiveText);
            refs.add(oid, PropertyIdentifier.activeText);
            refs.add(oid, PropertyIdentifier.presentValue);
        }
        else if (ObjectType.device.equals(type)) {
            // The listener shows the device's model name as its present value.
            refs.add(oid, PropertyIdentifier.modelName);
        }
        else if (type.isOneOf(ObjectType.lifeSafetyPoint, ObjectType.lifeSafetyZone))
            refs.add(oid, PropertyIdentifier.presentValue);
        else if (ObjectType.loop.equals(type)) {
            // Loop objects report outputUnits, which the listener adds to the units list just as
            // it adds units.
            refs.add(oid, PropertyIdentifier.outputUnits);
            refs.add(oid, PropertyIdentifier.presentValue);
        }
        else if (type.isOneOf(ObjectType.multiStateInput, ObjectType.multiStateOutput, ObjectType.multiStateValue)) {
            // stateText feeds the multistate bean's units list, one entry per state.
            refs.add(oid, PropertyIdentifier.stateText);
            refs.add(oid, PropertyIdentifier.presentValue);
        }
    }

    /**
     * Null until runImpl starts.
     */
    public BACnetDiscoveryData getDiscoveryData() {
        return discoveryData;
    }

    /**
     * Rejection is handed to background processing's handler for rejected high-priority tasks.
     */
    @Override
    public void rejected(RejectedTaskReason reason) {
        Common.backgroundProcessing.rejectedHighPriorityTask(reason);
    }

}

/*
 * Plugs into the platform a Jackson module that teaches the REST object mapper to read and write
 * BACnet4J library types. getJacksonModule builds the module. Its constructor attaches mix-in
 * annotation classes to library types (Encodable, primitives, constructed types, services and
 * errors), so annotations apply to classes whose source is not editable here. For a few types it
 * also adds dedicated serializers. getSourceMapperType marks the module for the REST mapper
 * source.
 */
package com.tallaren.mango.rest.v2.model.bacnet;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.tallaren.mango.rest.v2.model.bacnet.service.WritePropertyRequestMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.AmbiguousValueMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.AmbiguousValueSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.EncodableMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.BACnetArrayMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.CalendarEntryMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.CalendarEntrySerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.DailyScheduleMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.DateRangeMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.DateTimeMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.DeviceObjectPropertyReferenceMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.PriorityValueMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.PriorityValueSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.PropertyReferenceMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.PropertyValueMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.SequenceOfMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.ServiceMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.SpecialEventMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.SpecialEventSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.constructed.TimeValueMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.error.ErrorClassAndCodeMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.AccessThreatLevelMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.BitStringMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.BooleanMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.CharacterStringMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.DateMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.DateSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.DaysOfWeekMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.DoubleMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.EnumeratedMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.EnumeratedSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.EventTransitionBitsMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.LimitEnableMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.LogStatusMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.ObjectIdentifierMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.ObjectTypesSupportedMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.ObjectTypesSupportedSerializer;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.OctetStringMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.PrimitiveMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.RealMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.ResultFlagsMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.ServicesSupportedMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.SignedIntegerMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.StatusFlagsMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.TimeMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.Unsigned16Mixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.Unsigned32Mixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.Unsigned8Mixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.UnsignedIntegerMixin;
import com.tallaren.mango.rest.v2.model.bacnet.type.primitive.WeekNDayMixin;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.AccessThreatLevel;
import com.serotonin.bacnet4j.type.constructed.BACnetArray;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.DailySchedule;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.DaysOfWeek;
import com.serotonin.bacnet4j.type.constructed.DeviceObjectPropertyReference;
import com.serotonin.bacnet4j.type.constructed.EventTransitionBits;
import com.serotonin.bacnet4j.type.constructed.LimitEnable;
import com.serotonin.bacnet4j.type.constructed.LogStatus;
import com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.constructed.PropertyReference;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.ResultFlags;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.ServicesSupported;
import com.serotonin.bacnet4j.type.constructed.SpecialEvent;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.constructed.TimeValue;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;
import com.serotonin.bacnet4j.type.error.ErrorClassAndCode;
import com.serotonin.bacnet4j.type.primitive.BitString;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Enumerated;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Primitive;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import com.serotonin.bacnet4j.type.primitive.Unsigned32;
import com.serotonin.bacnet4j.type.primitive.Unsigned8;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.serotonin.m2m2.module.JacksonModuleDefinition;

public class BACnetJacksonModuleDefinition extends JacksonModuleDefinition {

    /**
     * Returns a new module instance on every call; nothing is cached here.
     */
    @Override
    public SimpleModule getJacksonModule() {
        // BACnetJacksonModule is a non-static inner class, so each instance keeps a reference to
        // this definition.
        return new BACnetJacksonModule();
    }

    @Override
    public ObjectMapperSource getSourceMapperType() {
        // Ties the module to the REST object mapper source.
        return ObjectMapperSource.REST;
    }

    /**
     * Holds all registrations made in its constructor. SimpleModule keeps mix-ins in a map keyed
     * by target class, so registration order does not matter. Registering a second mix-in for a
     * class already listed would replace the first.
     */
    public class BACnetJacksonModule extends SimpleModule {

        private static final long serialVersionUID = 1L;

        public BACnetJacksonModule() {
            // Version 0.0.1-SNAPSHOT, with the group and artifact ids that identify this module to
            // Jackson.
            super(new Version(0, 0, 1, "SNAPSHOT", "com.tallaren.mango", "BACnet4Jackson"));

            //Encodable always ambiguous
            this.setMixInAnnotation(Encodable.class, EncodableMixin.class);
            // Jackson also reads mix-ins registered for supertypes, so the Encodable mix-in
            // reaches every library type derived from it. The more specific mix-ins below add to
            // it per type.
            this.setMixInAnnotation(AmbiguousValue.class, AmbiguousValueMixin.class);
            // AmbiguousValue, ObjectTypesSupported, Date, Enumerated, CalendarEntry, SpecialEvent
            // and PriorityValue each get a dedicated serializer as well as a mix-in.
            this.addSerializer(AmbiguousValue.class, new AmbiguousValueSerializer());

            // Covers the primitive types in general; the specific primitives below also get their
            // own mix-ins.
            this.setMixInAnnotation(Primitive.class, PrimitiveMixin.class);

            //Specific Serializers
            this.setMixInAnnotation(BitString.class, BitStringMixin.class);

            // The types from here through ServicesSupported are imported from the library's
            // constructed package, though they sit under this heading and use mix-ins from the
            // primitive package.
            this.setMixInAnnotation(DaysOfWeek.class, DaysOfWeekMixin.class);
            this.setMixInAnnotation(LimitEnable.class, LimitEnableMixin.class);
            this.setMixInAnnotation(LogStatus.class, LogStatusMixin.class);
            this.setMixInAnnotation(StatusFlags.class, StatusFlagsMixin.class);
            this.setMixInAnnotation(EventTransitionBits.class, EventTransitionBitsMixin.class);

            // The serializer decides how ObjectTypesSupported is written; the mix-in on the next
            // line is registered alongside it.
            this.addSerializer(ObjectTypesSupported.class, new ObjectTypesSupportedSerializer());
            this.setMixInAnnotation(ObjectTypesSupported.class, ObjectTypesSupportedMixin.class);

            this.setMixInAnnotation(ResultFlags.class, ResultFlagsMixin.class);
            this.setMixInAnnotation(ServicesSupported.class, ServicesSupportedMixin.class);
            // Written fully qualified because the library's Boolean would clash with
            // java.lang.Boolean; Double is handled the same way below.
            this.setMixInAnnotation(com.serotonin.bacnet4j.type.primitive.Boolean.class, BooleanMixin.class);

            this.setMixInAnnotation(CharacterString.class, CharacterStringMixin.class);

            // This is the library's primitive Date, imported above, not java.util.Date.
            this.addSerializer(Date.class, new DateSerializer());
            this.setMixInAnnotation(Date.class, DateMixin.class);

            this.setMixInAnnotation(com.serotonin.bacnet4j.type.primitive.Double.class, DoubleMixin.class);

            // SimpleSerializers also matches registrations against superclasses. This serializer
            // therefore serves subclasses of Enumerated that have no closer serializer or
            // annotation.
            this.addSerializer(Enumerated.class, new EnumeratedSerializer());
            this.setMixInAnnotation(Enumerated.class, EnumeratedMixin.class);

            this.setMixInAnnotation(ObjectIdentifier.class, ObjectIdentifierMixin.class);
            this.setMixInAnnotation(OctetString.class, OctetStringMixin.class);
            this.setMixInAnnotation(Real.class, RealMixin.class);
            this.setMixInAnnotation(SignedInteger.class, SignedIntegerMixin.class);

            this.setMixInAnnotation(Time.class, TimeMixin.class);
            this.setMixInAnnotation(UnsignedInteger.class, UnsignedIntegerMixin.class);
            this.setMixInAnnotation(Unsigned8.class, Unsigned8Mixin.class);
            this.setMixInAnnotation(Unsigned16.class, Unsigned16Mixin.class);
            this.setMixInAnnotation(Unsigned32.class, Unsigned32Mixin.class);

            //Constructed
            this.setMixInAnnotation(AccessThreatLevel.class, AccessThreatLevelMixin.class);

            // The three constructed types given serializers here also get mix-ins below, on the
            // CalendarEntry, SpecialEvent and PriorityValue lines.
            this.addSerializer(CalendarEntry.class, new CalendarEntrySerializer());
            this.addSerializer(SpecialEvent.class, new SpecialEventSerializer());
            this.addSerializer(PriorityValue.class, new PriorityValueSerializer());
            // Collection types of the library: arrays and sequences.
            this.setMixInAnnotation(BACnetArray.class, BACnetArrayMixin.class);
            this.setMixInAnnotation(SequenceOf.class, SequenceOfMixin.class);
            this.setMixInAnnotation(CalendarEntry.class, CalendarEntryMixin.class);
            this.setMixInAnnotation(WeekNDay.class, WeekNDayMixin.class);
            this.setMixInAnnotation(DateRange.class, DateRangeMixin.class);
            this.setMixInAnnotation(SpecialEvent.class, SpecialEventMixin.class);
            this.setMixInAnnotation(PriorityValue.class, PriorityValueMixin.class);
            this.setMixInAnnotation(TimeValue.class, TimeValueMixin.class);
            this.setMixInAnnotation(DateTime.class, DateTimeMixin.class);
            this.setMixInAnnotation(PropertyReference.class, PropertyReferenceMixin.class);

            this.setMixInAnnotation(PropertyValue.class, PropertyValueMixin.class);
            this.setMixInAnnotation(DeviceObjectPropertyReference.class, DeviceObjectPropertyReferenceMixin.class);

            // DailySchedule is the last of the constructed types registered here.
            this.setMixInAnnotation(DailySchedule.class, DailyScheduleMixin.class);
            //Services
            this.setMixInAnnotation(Service.class, ServiceMixin.class);
            // Adds to the general Service mix-in for the one confirmed service that has its own
            // mix-in.
            this.setMixInAnnotation(WritePropertyRequest.class, WritePropertyRequestMixin.class);

            // Library error class/code pairs, so error results can be written in responses.
            this.setMixInAnnotation(ErrorClassAndCode.class, ErrorClassAndCodeMixin.class);
        }

        //TODO Mango - Review if there is something that we want to do in setup module for BACnet
        @Override
        public void setupModule(Module.SetupContext context) {
            // SimpleModule.setupModule is what hands the stored serializers and mix-ins to the
            // mapper. Dropping this call would leave all of them unregistered.
            super.setupModule(context);

        }
    }
}

/*
 * Configuration of a publisher that pushes points to a Haystack server. It holds a target URI and
 * credentials, requires a non-blank URI on validation, and builds the runtime publisher, REST
 * model and point instances the framework asks for. The three strings are persisted both as JSON
 * properties and through custom Java serialization, which writes a version number first.
 */
package com.tallaren.mango.haystack.vo;

import com.tallaren.mango.haystack.rt.HaystackPublisherRT;
import com.tallaren.mango.rest.v2.HaystackPublisherModel;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.rt.publish.PublisherRT;
import com.serotonin.m2m2.util.ExportCodes;
import com.serotonin.m2m2.vo.event.EventTypeVO;
import com.serotonin.m2m2.vo.publish.PublisherVO;
import com.serotonin.m2m2.web.mvc.rest.v1.model.publisher.AbstractPublisherModel;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HaystackPublisherVO extends PublisherVO<HaystackPublishedPointVO> {

    /**
     * Left empty because this publisher adds no event types of its own.
     */
    private static final ExportCodes EVENT_CODES = new ExportCodes();

    @JsonProperty
    private String uri;
    @JsonProperty
    private String username;
    @JsonProperty
    private String password;

    public AbstractPublisherModel<?, ?> asModel() {
        return new HaystackPublisherModel(this);
    }

    public TranslatableMessage getConfigDescription() {
        // The description shown for this publisher is just the URI, passed through the
        // common.default message.
        return new TranslatableMessage("common.default", uri);
    }

    @Override
    protected HaystackPublishedPointVO createPublishedPointInstance() {
        return new HaystackPublishedPointVO();
    }

    public PublisherRT<HaystackPublishedPointVO> createPublisherRT() {
        return new HaystackPublisherRT(this);
    }

    protected void getEventTypesImpl(List<EventTypeVO> eventTypes) {
        // No Event types
    }

    public ExportCodes getEventCodes() {
        return EVENT_CODES;
    }

    @Override
    public void validate(ProcessResult response) {
        super.validate(response);

        // isBlank also rejects whitespace-only values; this method checks neither username nor
        // password, so either may be empty here.
        if (StringUtils.isBlank(uri))
            response.addContextualMessage("uri", "validate.required");
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    //
    // Serialization
    //
    private static final long serialVersionUID = -1L;
    private static final int version = 1;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version goes first, then the three strings in a fixed order that readObject must
        // mirror.
        out.writeInt(version); // Version

        SerializationHelper.writeSafeUTF(out, uri);
        SerializationHelper.writeSafeUTF(out, username);
        SerializationHelper.writeSafeUTF(out, password);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Any version other than 1 reads nothing, leaving all three fields null.
        int ver = in.readInt();

        // Switch on the version of the class so that version changes can be
        // elegantly handled.
        if (ver == 1) {
            uri = SerializationHelper.readSafeUTF(in);
            username = SerializationHelper.readSafeUTF(in);
            password = SerializationHelper.readSafeUTF(in);
        }
    }

}

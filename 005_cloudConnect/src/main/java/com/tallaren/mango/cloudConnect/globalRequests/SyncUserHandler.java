/*
 * Copies a user account across an SSH connection as JSON. syncUser serializes the user compactly,
 * sends it as a global request and waits up to ten seconds for an OK status. process parses the
 * JSON into a User and merges it with any stored account of the same name. The merge keeps the
 * stored id, last login and token version, and also the stored password when none was sent. The
 * user is saved only when new or changed, and any failure is reported back as a status code.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.JsonWriter;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler;
import org.apache.sshd.common.util.buffer.Buffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the request to sync a user
 *
 */
public class SyncUserHandler extends AbstractConnectionServiceRequestHandler {

    public static final String REQUEST_NAME = "sync-user@tallaren.com";
    public static final byte[] REQUEST_NAME_BYTES = REQUEST_NAME.getBytes(StandardCharsets.US_ASCII);

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final UserDao userDao;

    public SyncUserHandler() {
        // The DAO is fetched once at construction and shared by all requests this handler serves.
        userDao = UserDao.getInstance();
    }

    @Override
    public Result process(ConnectionService connectionService, String request, boolean wantReply, Buffer buffer)
            throws Exception {

        if (!REQUEST_NAME.equals(request)) {
            return super.process(connectionService, request, wantReply, buffer);
        }

        Session session = connectionService.getSession();

        try {
            String userJson = buffer.getString();

            User user;
            // The reader is closed by try-with-resources; a JSON parse error throws here and ends
            // in the EXCEPTION reply.
            try (StringReader stringReader = new StringReader(userJson)) {
                JsonReader jsonReader = new JsonReader(Common.JSON_CONTEXT, stringReader);
                user = (User) jsonReader.read(User.class);
            }
            if (log.isDebugEnabled()) {
                log.debug("Got {} global request, user {}", REQUEST_NAME, user);
            }

            User existing = this.userDao.getUser(user.getUsername());
            String sentPassword = user.getPassword();
            if (existing == null) {
                // A new user sent without a password gets a placeholder value instead of an empty
                // one.
                if(sentPassword == null || sentPassword.isEmpty()) {
                    //User can't authenticate
                    user.setPassword("{LOCKED}");
                }
            }else {
                // The id, last login and token version come from the stored account, so those
                // values in the sent JSON are not used.
                user.setId(existing.getId());
                user.setLastLogin(existing.getLastLogin());
                user.setTokenVersion(existing.getTokenVersion());
                // An empty or missing password keeps the stored one, so resyncing a user without a
                // password leaves the way they log in unchanged.
                if(sentPassword == null || sentPassword.isEmpty()) {
                    //User can authenticate same way as before
                    user.setPassword(existing.getPassword());
                }
            }

            // Saving is skipped when equalsImportExport finds no difference, so repeating a sync
            // with the same data writes nothing.
            if( (existing == null) || (!existing.equalsImportExport(user))) {
                this.userDao.saveUser(user);
            }

            if (wantReply) {
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                buffer.putInt(GlobalRequestStatus.OK.value());
                session.writePacket(buffer);
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Error processing global request " + REQUEST_NAME, e);
            }

            if (wantReply) {
                //Try to notify that there was an error
                GlobalRequestStatus status;
                if (e instanceof GlobalRequestException) {
                    status = ((GlobalRequestException) e).getStatus();
                } else {
                    status = GlobalRequestStatus.EXCEPTION;
                }

                // The failure status travels inside a success message; syncUser raises
                // RemoteGlobalRequestException for any non-OK code.
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                buffer.putInt(status.value());
                session.writePacket(buffer);
            }
        }
        return Result.Replied;
    }

    public static void syncUser(Session session, User user) {
        String userJson;
        try (StringWriter stringWriter = new StringWriter()) {
            JsonWriter writer = new JsonWriter(Common.JSON_CONTEXT, stringWriter);
            // Pretty output is switched off so the JSON is written compactly as a single string
            // field.
            writer.setPrettyIndent(0);
            writer.setPrettyOutput(false);
            writer.writeObject(user);
            userJson = stringWriter.toString();
        } catch (IOException | JsonException e) {
            // Serialization failures are raised before anything is sent, with status EXCEPTION.
            throw new GlobalRequestException(REQUEST_NAME, session, e);
        }

        Buffer buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST, 0);
        buffer.putBytes(REQUEST_NAME_BYTES);
        buffer.putBoolean(true); //Want reply
        buffer.putString(userJson);

        Buffer result;
        try {
            // An I/O error is wrapped with status EXCEPTION, and a null result is reported as
            // NO_RESPONSE.
            result = session.request(REQUEST_NAME, buffer, 10L, TimeUnit.SECONDS);
        } catch (IOException e) {
            throw new GlobalRequestException(REQUEST_NAME, session, e);
        }
        if (result == null) {
            throw new GlobalRequestException(REQUEST_NAME, session, GlobalRequestStatus.NO_RESPONSE);
        }

        GlobalRequestStatus response = GlobalRequestStatus.enumFor(result.getInt());
        if (response != GlobalRequestStatus.OK) {
            throw new RemoteGlobalRequestException(REQUEST_NAME, session, response);
        }
    }
}

/*
 * Lets one side of an SSH connection ask the other for an authentication token for a named user.
 * requestToken sends the user name and a lifetime in milliseconds, waits up to ten seconds and
 * returns the token string from the reply. process looks up the user and generates a token that
 * expires that many milliseconds after receipt. It replies with an OK status and the token, or
 * with an error status when the lookup or token generation fails.
 */
package com.tallaren.mango.cloudConnect.globalRequests;

import com.tallaren.mango.spring.components.TokenAuthenticationService;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.helpers.AbstractConnectionServiceRequestHandler;
import org.apache.sshd.common.util.buffer.Buffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the request to create an authentication token
 *
 */
public class CreateAuthTokenHandler extends AbstractConnectionServiceRequestHandler {

    public static final String REQUEST_NAME = "create-auth-token@tallaren.com";
    public static final byte[] REQUEST_NAME_BYTES = REQUEST_NAME.getBytes(StandardCharsets.US_ASCII);

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private final UserDao userDao;

    public CreateAuthTokenHandler() {
        // The user DAO is fetched once, when the handler is built, and reused for every request.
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
            String username = buffer.getString();
            // The lifetime counts from this side's clock; for example 3600000 yields a token valid
            // for one hour after it is generated here.
            long expiryMsFromNow = buffer.getLong();
            if (log.isDebugEnabled()) {
                log.debug("Got {} global request, for username {}", REQUEST_NAME, username);
            }

            User user = userDao.getUser(username);
            // An unknown user throws with USER_NOT_FOUND, which the catch block sends back
            // unchanged instead of the generic EXCEPTION.
            if (user == null) {
                throw new GlobalRequestException(REQUEST_NAME, session, GlobalRequestStatus.USER_NOT_FOUND);
            }

            // A token is only generated when a reply is wanted, since the reply is the only way to
            // return it; otherwise the request only checks that the user exists.
            if (wantReply) {
                TokenAuthenticationService tokenAuthService = Common.getBean(TokenAuthenticationService.class);
                String token = tokenAuthService.generateToken(user, new Date(System.currentTimeMillis() + expiryMsFromNow));
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                buffer.putInt(GlobalRequestStatus.OK.value());
                // The token follows the status int, matching the order in which requestToken reads
                // them.
                buffer.putString(token);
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

                // Errors go out as a success message whose status int carries the failure;
                // requestToken turns any non-OK status into RemoteGlobalRequestException.
                buffer = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 0);
                buffer.putInt(status.value());
                session.writePacket(buffer);
            }
        }
        return Result.Replied;
    }

    public static String requestToken(Session session, String username, long expiryMsFromNow) {
        Buffer buffer = session.createBuffer(SshConstants.SSH_MSG_GLOBAL_REQUEST, 0);
        buffer.putBytes(REQUEST_NAME_BYTES);
        buffer.putBoolean(true); //Want reply
        buffer.putString(username);
        buffer.putLong(expiryMsFromNow);

        Buffer result;
        try {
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

        // Reached only after an OK status, so the next field is the token string.
        return result.getString();
    }
}

/*
 * Server side of the Haystack hello/SCRAM login, split into two request handlers. Each returns
 * false when the Authorization header is absent or names another scheme, and true once it has
 * written the response. isHello registers a username under a fresh handshake token.
 * isAuthentication then looks that token up, answers the client-first message with a server-first
 * challenge, and checks the client-final proof, issuing an auth token on success. The three maps
 * are the only state the calls share, and a step fails unless the earlier ones ran on the same
 * token.
 */
package com.tallaren.mango.haystack.servlet;

import com.tallaren.mango.rest.v2.exception.BadRequestException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import com.bolyartech.scram_sasl.common.ScramException;
import com.bolyartech.scram_sasl.server.ScramServerFunctionality;
import com.bolyartech.scram_sasl.server.ScramServerFunctionalityImpl;
import com.bolyartech.scram_sasl.server.UserData;
import org.projecthaystack.auth.AuthMsg;
import org.projecthaystack.util.Base64;
import org.springframework.http.HttpStatus;

public class HaystackScramAuthenticator  {
    
    private static final String SHA_256 = "SHA-256";
    /**
     * One generator shared by all instances, used only by randomToken.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    private String hash;
    /**
     * Auth token to username, filled only after a final message is accepted.
     */
    private Map<String, String> loggedInUsers;
    /**
     * Handshake token to username; set by isHello and removed when a first message is refused or
     * when any final message arrives.
     */
    private Map<String, String> authenticatingUsers;
    //The SCRAM exchange of each handshake token
    private Map<String, ScramServerFunctionality> handshakes;

    /**
     * Concurrent maps, since requests on different handshakes can reach one instance from several
     * threads at once.
     */
    public HaystackScramAuthenticator() {
        this.hash = SHA_256;
        
        //These should be Caches so they time out
        this.loggedInUsers = new ConcurrentHashMap<>();
        this.authenticatingUsers = new ConcurrentHashMap<>();
        this.handshakes = new ConcurrentHashMap<>();
    }
    
    protected boolean isHello(HttpServletRequest req, HttpServletResponse res) {
        String header = req.getHeader("Authorization");
        
        if(StringUtils.isEmpty(header)) {
            return false;
        }
        
        AuthMsg msg = AuthMsg.fromStr(header);
        
        // Only the exact spellings hello and HELLO count; any other scheme falls through to false
        // so the caller can try the SCRAM handler.
        if(!"hello".equals(msg.getScheme()) && !"HELLO".equals(msg.getScheme()))
            return false;
        
        // The username arrives as URI-safe Base64 and is decoded to UTF-8; a hello without it is a
        // bad request rather than a refusal.
        String username = msg.param("username", false);
        
        if(username != null) {
            username = Base64.URI.decodeUTF8(username);
        }else {
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.invalidHello"));
        }
        
        // Every hello gets a new token even for the same user, so repeated hellos leave several
        // pending entries for one name.
        String handshakeToken = generateHandshakeToken(username);
        this.authenticatingUsers.put(handshakeToken, username);
        
        // A 401 with this header tells the client to continue with SCRAM using the given hash and
        // token.
        res.setStatus(HttpStatus.UNAUTHORIZED.value());
        Map<String, String> params = new HashMap<>();
        params.put("hash", SHA_256);
        params.put("handshakeToken", handshakeToken);
        res.setHeader("WWW-Authenticate", AuthMsg.encode("SCRAM", params));
        
        return true;
    }
    
    protected boolean isAuthentication(HttpServletRequest req, HttpServletResponse res) {
        
        String header = req.getHeader("Authorization");
        
        if(StringUtils.isEmpty(header)) {
            return false;
        }
        
        AuthMsg msg = AuthMsg.fromStr(header);
        
        if(!"scram".equals(msg.getScheme()) && !"SCRAM".equals(msg.getScheme()))
            return false;
        
        String message = msg.param("data", false);
        String handshakeToken = msg.param("handshaketoken", false);
        
        if(message == null) {
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badFirstMsgNoData"));
        }
        
        if(handshakeToken == null) {
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badFirstMsgNoHandshakeToken"));
        }
        
        // The token must be one issued by isHello and not yet consumed; otherwise the message is a
        // bad request.
        String username = this.authenticatingUsers.get(handshakeToken);
        if(username == null)
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badFirstMsgNoHelloSentFirst"));
        
        // Decoded once and passed whole to the SCRAM library; the parsed map only decides which
        // step this is.
        message = Base64.URI.decodeUTF8(message);
        
        Map<String, String> messageParams = decodeScramMessage(message);
        
        // A first message is recognised by its n key and is checked first, so a message holding
        // both n and p counts as a first message; for example n,,n=bob,r=abc parses to n=bob and
        // r=abc.
        if(messageParams.get("n") != null) {
            //Session Challenge: the user's salt and iterations with the client's nonce and ours
            ScramServerFunctionality scram = new ScramServerFunctionalityImpl(SHA_256, "HmacSHA256");
            UserData userData = getUserData(username);
            // With no credentials or an unusable first message, the pending token is dropped, so
            // the client must send a new hello; 403 ends this attempt.
            if(userData == null || scram.handleClientFirstMessage(message) == null) {
                this.authenticatingUsers.remove(handshakeToken);
                res.setStatus(HttpStatus.FORBIDDEN.value());
                return true;
            }
            // Stored before replying so the final message on this token reaches the same exchange
            // object and the state of its first step.
            this.handshakes.put(handshakeToken, scram);
            res.setStatus(HttpStatus.UNAUTHORIZED.value());
            
            Map<String, String> params = new HashMap<>();
            params.put("hash", this.hash);
            params.put("handshakeToken", handshakeToken);
            
            // Returned Base64url-encoded without padding in the data parameter, beside the same
            // hash and token.
            String serverFirstMessage = scram.prepareFirstMessage(userData);
            params.put("data", encode(serverFirstMessage));
            
            res.setHeader("WWW-Authenticate", AuthMsg.encode("SCRAM", params));
            
            return true;
            
        }else if(messageParams.get("p") != null) {
            //The client proof is checked against the user's stored key (RFC 5802), once per handshake
            ScramServerFunctionality scram = this.handshakes.remove(handshakeToken);
            // The pending name is dropped as well. After any final message, accepted or not, this
            // token is unknown, and a further SCRAM message on it is a bad request.
            this.authenticatingUsers.remove(handshakeToken);
            String finalServerMessage = null;
            // A missing exchange, a library exception or a null result all count as a rejected
            // proof and end in 403.
            try {
                if(scram != null)
                    finalServerMessage = scram.prepareFinalMessage(message);
            }catch(ScramException e) {
                finalServerMessage = null;
            }
            if(finalServerMessage == null) {
                res.setStatus(HttpStatus.FORBIDDEN.value());
                return true;
            }
            // A new random token, separate from the handshake token.
            String authToken = generateAuthenticationToken(username);
            this.loggedInUsers.put(authToken, username);
            
            res.setStatus(HttpStatus.OK.value());
            // The header is built by hand rather than with AuthMsg.encode; data carries the
            // server-final message, encoded the same way as the server-first one.
            res.setHeader("Authentication-Info", "authToken=" + authToken + ", hash=SHA-256, data=" + encode(finalServerMessage));
            
            return true;
            
        }else {
            // A SCRAM message with neither n nor p, such as r=abc alone, is rejected as a bad
            // request.
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badAuthorizationMessage"));
        }
    }
        
    /**
     * The username is not used; both kinds of token come from randomToken.
     */
    protected String generateHandshakeToken(String username) {
        return randomToken();
    }
    
    protected String generateAuthenticationToken(String username) {
        return randomToken();
    }
    
    /**
     * The user's SCRAM credentials (salt, iterations, stored key and server key), or null when the
     * user has none: the core keeps only a one-way hash of each password, from which SCRAM's keys
     * cannot be derived, so by default no user has any and every proof is refused.
     */
    protected UserData getUserData(String username) {
        return null;
    }
    
    /**
     * 32 random bytes become 43 Base64url characters, since 256 bits need 43 six-bit symbols and
     * padding is dropped.
     */
    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    
    private static String encode(String message) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(message.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Splits on commas and takes the text before each token's first equals sign as the key, so
     * c=x,r=xyz,p=AbC= maps p to AbC=. Tokens without an equals sign are skipped, and a repeated
     * key keeps its last value.
     */
    private static Map<String, String> decodeScramMessage(String s) {
        Map<String, String> data = new HashMap<>();
        String[] toks = s.split(",");
        for (int i = 0; i < toks.length; i++) {
          String tok = toks[i];
          int eq = tok.indexOf('=');
          if (eq >= 0) {
            String key = tok.substring(0, eq);
            String val = tok.substring(eq+1);
            data.put(key, val);
          }
        }
        return data;
    }
}

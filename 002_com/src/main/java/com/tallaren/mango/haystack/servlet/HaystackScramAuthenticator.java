package com.tallaren.mango.haystack.servlet;

import com.tallaren.mango.rest.v2.exception.BadRequestException;
import com.serotonin.m2m2.i18n.TranslatableMessage;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.projecthaystack.auth.AuthMsg;
import org.projecthaystack.util.Base64;
import org.springframework.http.HttpStatus;

public class HaystackScramAuthenticator  {
    
    private static final String SHA_256 = "SHA-256";
    
    private String hash;
    private Map<String, String> loggedInUsers;
    private Map<String, String> authenticatingUsers;

    public HaystackScramAuthenticator() {
        this.hash = SHA_256;
        
        //These should be Caches so they time out
        this.loggedInUsers = new HashMap<>();
        this.authenticatingUsers = new HashMap<>();
    }
    
    protected boolean isHello(HttpServletRequest req, HttpServletResponse res) {
        String header = req.getHeader("Authorization");
        
        if(StringUtils.isEmpty(header)) {
            return false;
        }
        
        AuthMsg msg = AuthMsg.fromStr(header);
        
        if(!"hello".equals(msg.getScheme()) && !"HELLO".equals(msg.getScheme()))
            return false;
        
        String username = msg.param("username", false);
        
        if(username != null) {
            username = Base64.URI.decodeUTF8(username);
        }else {
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.invalidHello"));
        }
        
        String handshakeToken = generateHandshakeToken(username);
        this.authenticatingUsers.put(handshakeToken, username);
        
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
        
        String username = this.authenticatingUsers.get(handshakeToken);
        if(username == null)
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badFirstMsgNoHelloSentFirst"));
        
        message = Base64.URI.decodeUTF8(message);
        
        Map<String, String> messageParams = decodeScramMessage(message);
        
        if(messageParams.get("n") != null) {
            //Session Challenge
            res.setStatus(HttpStatus.UNAUTHORIZED.value());
            
            Map<String, String> params = new HashMap<>();
            params.put("hash", this.hash);
            params.put("handshakeToken", handshakeToken);
            
            String serverFirstMessage = "";
            params.put("data", serverFirstMessage);
            
            res.setHeader("WWW-Authenticate", AuthMsg.encode("SCRAM", params));
            
            return true;
            
        }else if(messageParams.get("p") != null) {
            //Client Proof should follow the RFC 5802 to generate the server signature and authentication token
            //Based in the client proof
            String authToken = generateAuthenticationToken(username);
            
            String finalServerMessage = "";
            
            res.setStatus(HttpStatus.OK.value());
            res.setHeader("Authentication-Info", "authToken=" + authToken + ", hash=SHA-256, data=" + finalServerMessage);
            
            return true;
            
        }else {
            throw new BadRequestException(new TranslatableMessage("rest.error.haystack.badAuthorizationMessage"));
        }
    }
        
    protected String generateHandshakeToken(String username) {
        //TODO Mango Generate Handshake token
        return "aaabbbccc";
    }
    
    protected String generateAuthenticationToken(String username) {
        //TODO Mango Generate Authentication Token
        return "authaaabbbccc";
    }
    
    private static Map<String, String> decodeScramMessage(String s) {
        Map<String, String> data = new HashMap<>();
        String[] toks = s.split(",");
        for (int i = 0; i < toks.length; i++) {
          String tok = toks[i];
          int n = tok.indexOf('=');
          if (n >= 0) {
            String key = tok.substring(0, n);
            String val = tok.substring(n+1);
            data.put(key, val);
          }
        }
        return data;
    }
}

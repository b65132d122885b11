package com.tallaren.mango.spring.components;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.vo.User;

/**
 * Stand-in core: bearer tokens that log a user in ("Authorization: Bearer ..."). A token names the user, its token
 * version and expiry, signed with HMAC-SHA256 by a key kept in the system settings table (made on first use).
 */
public class TokenAuthenticationService {
    private static final String SECRET_SETTING = "tokenAuthentication.secret";
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    public String generateToken(User user, Date expiry) {
        String claims = ENCODER.encodeToString((user.getUsername() + "\n" + user.getTokenVersion() + "\n"
                + expiry.getTime()).getBytes(StandardCharsets.UTF_8));
        return claims + "." + ENCODER.encodeToString(sign(claims));
    }

    /** The enabled user a valid, unexpired token names, else null. */
    public User verify(String token) {
        int dot = token.indexOf('.');
        try {
            if (dot < 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)),
                    Base64.getUrlDecoder().decode(token.substring(dot + 1))))
                return null;
            String[] claims = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8)
                    .split("\n");
            User user = UserDao.instance.getUser(claims[0]);
            if (user == null || user.isDisabled() || Long.parseLong(claims[2]) < System.currentTimeMillis()
                    || user.getTokenVersion() != Integer.parseInt(claims[1]))
                return null;
            return user;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private synchronized byte[] sign(String data) {
        String secret = SystemSettingsDao.instance.getValue(SECRET_SETTING);
        if (secret == null) {
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            secret = ENCODER.encodeToString(key);
            SystemSettingsDao.instance.setValue(SECRET_SETTING, secret);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Models one known-hosts line as a host field, an algorithm plus base64 key, and an optional
 * comment. It parses and renders such lines and can validate them. Unlike authorized-keys entries,
 * the comment may be null and is left out of the text when null or empty.
 */
package com.tallaren.mango.cloudConnect.ssh;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.security.PublicKey;
import java.util.Objects;
import java.util.regex.Pattern;

public class KnownHostsEntry {

    private static final Pattern KNOWN_HOSTS_SPLIT_PATTERN = Pattern.compile("\\s+");

    private String hostname;
    @JsonUnwrapped
    private SshPublicKey publicKey;
    private String comment;

    public KnownHostsEntry() {
    }

    public KnownHostsEntry(String hostname, int port, PublicKey key, String comment) {
        // Port 22 keeps the bare hostname. Any other port uses the bracketed form, so host "h"
        // with port 2222 becomes "[h]:2222".
        this(port == 22 ? hostname : "[" + hostname + "]:" + Integer.toString(port), key, comment);
    }

    public KnownHostsEntry(String hostname, PublicKey key, String comment) {
        this(hostname, new SshPublicKey(key), comment);
    }

    public KnownHostsEntry(String hostname, SshPublicKey publicKey, String comment) {
        this.hostname = Objects.requireNonNull(hostname);
        this.publicKey = Objects.requireNonNull(publicKey);
        // No null check here, because a line without a comment is valid.
        this.comment = comment;
    }

    public static KnownHostsEntry parse(String line) {
        String trimmed = line.trim();
        if (trimmed.length() > 0 && trimmed.charAt(0) != '#') {
            // Needs at least three fields and returns null otherwise, as it does for blank and '#'
            // lines. The limit of 4 keeps spaces inside the comment, and a missing comment stays
            // null.
            String[] splitLine = KNOWN_HOSTS_SPLIT_PATTERN.split(trimmed, 4);
            if (splitLine.length >= 3) {
                String hostname = splitLine[0];
                String algorithm = splitLine[1];
                String keyData = splitLine[2];
                String comment = splitLine.length >= 4 ? splitLine[3] : null;
                return new KnownHostsEntry(hostname, new SshPublicKey(algorithm, keyData), comment);
            }
        }
        return null;
    }

    /**
     * Does not look at the comment; it checks the hostname and then the key fields.
     */
    public void checkValid() {
        if (this.hostname == null || this.hostname.isEmpty()) {
            throw new RuntimeException("hostname empty");
        }else if (this.publicKey == null) {
            throw new RuntimeException("publicKey empty");
        }
        this.publicKey.checkValid();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer()
                .append(hostname).append(" ")
                .append(publicKey.toString());
        // Skipping an empty comment avoids a trailing space, so "h ssh-rsa AAAA" round-trips
        // exactly.
        if (comment != null && !comment.isEmpty()) {
            sb.append(" ").append(comment);
        }
        return sb.toString();
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public SshPublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(SshPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}

/*
 * Models one authorized-keys line as an algorithm, a base64 key and a comment, and parses,
 * validates and renders such lines. parse and toString round-trip: "ssh-ed25519 AAAA host-a"
 * parses into those three parts and prints back with single spaces.
 */
package com.tallaren.mango.cloudConnect.ssh;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.security.PublicKey;
import java.util.Objects;
import java.util.regex.Pattern;

public class AuthorizedKeysEntry {

    /**
     * Matches any run of whitespace, so tabs or repeated spaces between fields are accepted.
     */
    private static final Pattern AUTHORIZED_KEYS_SPLIT_PATTERN = Pattern.compile("\\s+");

    /**
     * Unwrapped in JSON, so the key's algorithm and publicKey properties sit beside comment
     * instead of being nested.
     */
    @JsonUnwrapped
    private SshPublicKey publicKey;
    private String comment;

    public AuthorizedKeysEntry() {
    }

    public AuthorizedKeysEntry(PublicKey key, String comment) {
        this(new SshPublicKey(key), comment);
    }

    public AuthorizedKeysEntry(SshPublicKey publicKey, String comment) {
        this.publicKey = Objects.requireNonNull(publicKey);
        this.comment = Objects.requireNonNull(comment);
    }

    /**
     * Returns null for blank lines, for lines starting with '#', and for lines with fewer than two
     * fields. A missing comment becomes "". The split limit of 3 keeps any spaces inside the
     * comment.
     */
    public static AuthorizedKeysEntry parse(String line) {
        String trimmed = line.trim();
        if (trimmed.length() > 0 && trimmed.charAt(0) != '#') {
            String[] splitLine = AUTHORIZED_KEYS_SPLIT_PATTERN.split(trimmed, 3);
            if (splitLine.length >= 2) {
                String algorithm = splitLine[0];
                String publicKey = splitLine[1];
                String comment = splitLine.length >= 3 ? splitLine[2] : "";
                return new AuthorizedKeysEntry(new SshPublicKey(algorithm, publicKey), comment);
            }
        }
        return null;
    }

    /**
     * Rejects an empty comment, including the "" that parse gives a line without one.
     */
    public void checkValid() {
        if (this.publicKey == null) {
            throw new RuntimeException("publicKey empty");
        }else if (this.comment == null || this.comment.isEmpty()) {
            throw new RuntimeException("comment empty");
        }else if (this.publicKey != null) {
            this.publicKey.checkValid();
        }
    }

    @Override
    public String toString() {
        return publicKey.toString() + " " + comment;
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

/*
 * Holds a public key as the two text fields used in authorized-keys and known-hosts lines: the
 * algorithm name and the base64 key blob. It is built either from parsed text or by encoding a
 * Java PublicKey with the SSHD key codecs. toString joins the two fields with one space.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Objects;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntryDecoder;

/*
 * SSH api representation of a public key, similar to what is parsed in an .authorized_keys or
 * .known_hosts file
 */
public class SshPublicKey {

    private String algorithm;
    private String publicKey;

    public SshPublicKey() {
    }

    public SshPublicKey(String algorithm, String publicKey) {
        this.algorithm = Objects.requireNonNull(algorithm);
        this.publicKey = Objects.requireNonNull(publicKey);
    }

    public SshPublicKey(PublicKey key) {
        Objects.requireNonNull(key);
        @SuppressWarnings("unchecked")
        PublicKeyEntryDecoder<PublicKey, ?> decoder = (PublicKeyEntryDecoder<PublicKey, ?>) KeyUtils.getPublicKeyEntryDecoder(key);
        if (decoder == null) {
            throw new RuntimeException("No codec found for writing publc key algorithm " + key.getAlgorithm());
        }
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Writes the SSH wire-format blob to the stream and returns the key type name, e.g.
            // "ecdsa-sha2-nistp256" for a P-256 EC key, which becomes algorithm.
            String keyType = decoder.encodePublicKey(os, key);
            byte[] bytes = os.toByteArray();

            Base64.Encoder encoder = Base64.getEncoder();
            // Standard Base64 with padding and no line breaks, as these files expect.
            String b64Data = encoder.encodeToString(bytes);
            this.algorithm = keyType;
            this.publicKey = b64Data;
        } catch (IOException e) {
            throw new RuntimeException("Error encoding public key", e);
        }
    }

    /**
     * Checks only that both fields are present; neither the base64 text nor the algorithm name is
     * decoded or verified.
     */
    public void checkValid() {
        if (algorithm == null || algorithm.isEmpty()) {
            throw new RuntimeException("algorithm empty");
        }else if (publicKey == null || publicKey.isEmpty()) {
            throw new RuntimeException("publicKey empty");
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public String toString() {
        return algorithm + " " + publicKey;
    }
}

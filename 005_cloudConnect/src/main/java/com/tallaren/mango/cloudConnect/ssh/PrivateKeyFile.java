/*
 * Contract for loading or regenerating an SSH key pair.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;

public interface PrivateKeyFile {

    KeyPair load() throws IOException, GeneralSecurityException;

    KeyPair createNew() throws IOException, GeneralSecurityException;

    /**
     * Goes through load, so any side effect of load applies here too, such as PemPrivateKey
     * creating missing key files.
     */
    default PublicKey loadPublic() throws IOException, GeneralSecurityException {
        KeyPair keyPair = load();
        return keyPair.getPublic();
    }

}

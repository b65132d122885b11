/*
 * Keeps an EC key pair on disk: the private key as PEM at the supplied path, and the public key in
 * SSH text form in a sibling file ending in ".pub". load generates a pair only when the private
 * key file is absent, while createNew always generates one and overwrites both files. Both then
 * read the private key back from disk through SecurityUtils, so the pair returned is the one the
 * file holds. Generation and writing run under a per-instance lock, and the read-back happens
 * after the lock is released.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.sshd.common.util.security.SecurityUtils;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

public class PemPrivateKey implements PrivateKeyFile {

    private final Supplier<Path> pathSupplier;
    private final Object fileLock = new Object();

    public PemPrivateKey(Supplier<Path> pathSupplier) {
        this.pathSupplier = pathSupplier;
    }

    @Override
    public KeyPair load() throws IOException, GeneralSecurityException {
        return loadKeyPair(false);
    }

    @Override
    public KeyPair createNew() throws IOException, GeneralSecurityException {
        return loadKeyPair(true);
    }

    private KeyPair loadKeyPair(boolean overwrite) throws IOException, GeneralSecurityException {
        try (InputStream is = Files.newInputStream(createPrivateKey(overwrite))) {
            // The first argument names the source for the parser. The null password provider means
            // no passphrase is given, which matches the unencrypted PEM written below.
            return SecurityUtils.loadKeyPairIdentity("server-private-key", is, null);
        }
    }

    private Path createPrivateKey(boolean overwrite) throws IOException, GeneralSecurityException {
        synchronized (fileLock) {
            Path keyPath = pathSupplier.get();
            if (overwrite || !Files.exists(keyPath)) {

                // generate keypair
                KeyPairGenerator generator = SecurityUtils.getKeyPairGenerator("EC");
                // Named curve secp256r1, also known as NIST P-256.
                generator.initialize(ECNamedCurveTable.getParameterSpec("secp256r1"));
                KeyPair keyPair = generator.generateKeyPair();

                // write private key
                OpenOption[] openOptions;
                // When overwriting, existing files are truncated. Otherwise CREATE_NEW throws
                // FileAlreadyExistsException if the file already exists, and the .pub file is
                // opened with the same options.
                if (overwrite) {
                    openOptions = new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING};
                } else {
                    openOptions = new OpenOption[]{StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW};
                }

                try (JcaPEMWriter writer = new JcaPEMWriter(
                        new OutputStreamWriter(Files.newOutputStream(keyPath, openOptions), StandardCharsets.UTF_8))) {
                    // Permissions are narrowed after the file is opened but before the key is
                    // written. On file systems without POSIX attributes this step does nothing.
                    setPermissions(keyPath,"rw-------");
                    writer.writeObject(keyPair.getPrivate());
                }

                // write public key
                Path publicKeyPath = keyPath.resolveSibling(keyPath.getFileName() + ".pub");
                try (Writer publicKeyWriter = Files.newBufferedWriter(publicKeyPath, openOptions)) {
                    setPermissions(publicKeyPath, "rw-r--r--");
                    // One line holding the algorithm name and base64 key, with no comment field.
                    publicKeyWriter.write(new SshPublicKey(keyPair.getPublic()).toString());
                    publicKeyWriter.write(System.lineSeparator());
                }

                return keyPath;
            }
            return keyPath;
        }
    }

    /**
     * Does nothing when the file system offers no POSIX attribute view. permissions uses the
     * nine-character ls form, such as "rw-------".
     */
    public static void setPermissions(Path path, String permissions) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        if (view != null) {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissions);
            view.setPermissions(perms);
        }
    }
}

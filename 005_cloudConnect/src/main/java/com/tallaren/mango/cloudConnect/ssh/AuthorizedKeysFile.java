/*
 * Keeps an authorized-keys text file in step with entry operations, asking the supplier for the
 * path on every call so the location may change between calls. Each add or remove first makes sure
 * the file exists, then either appends a line or rewrites the whole file. Those steps run under
 * one per-instance monitor. Java monitors are reentrant, so add and remove can call
 * createFileIfNotExists while they hold it. list also creates a missing file but reads it without
 * holding the lock.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AuthorizedKeysFile implements AuthorizedKeys {

    /**
     * Monitor shared by the create, add and remove methods of this instance.
     */
    private final Object fileLock = new Object();
    private final Supplier<Path> pathSupplier;

    public AuthorizedKeysFile(Supplier<Path> pathSupplier) {
        this.pathSupplier = pathSupplier;
    }

    @Override
    public Path createFileIfNotExists() throws IOException {
        synchronized (fileLock) {
            Path authorizedKeys = pathSupplier.get();
            // If another writer creates the file between this check and createFile, the
            // FileAlreadyExistsException is swallowed and the existing path is returned.
            if (!Files.exists(authorizedKeys)) {
                try {
                    // limit permissions to rw-r--r--
                    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                        Files.createFile(authorizedKeys, PosixFilePermissions.asFileAttribute(perms));
                    } else {
                        Files.createFile(authorizedKeys);
                    }
                } catch (FileAlreadyExistsException e) {
                    // something else created it first, let it slide :)
                }
            }
            return authorizedKeys;
        }
    }

    @Override
    public void add(String entry) throws IOException {
        synchronized (fileLock) {
            Path authorizedKeys = createFileIfNotExists();
            // APPEND without CREATE needs an existing file, which is why the create call comes
            // first. The entry is written as UTF-8 followed by the platform line separator.
            Files.write(authorizedKeys, Arrays.asList(entry), StandardOpenOption.APPEND);
        }
    }

    @Override
    public void add(AuthorizedKeysEntry entry) throws IOException {
        this.add(entry.toString());
    }

    @Override
    public int remove(String comment) throws IOException {
        synchronized (fileLock) {
            Objects.requireNonNull(comment);
            int removedCount = 0;

            Path authorizedKeys = createFileIfNotExists();
            // The original content is copied to a temp file in the default temp directory. It is
            // then read back from that copy while the real file is truncated and rewritten in
            // place, which keeps the file's own path and attributes.
            Path tmp = Files.createTempFile("authorized_keys_", ".tmp");
            Files.copy(authorizedKeys, tmp, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

            try (BufferedReader reader = Files.newBufferedReader(tmp);
                 Writer writer = Files.newBufferedWriter(authorizedKeys, StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {
                String line;
                String lineSeparator = System.lineSeparator();

                while ((line = reader.readLine()) != null) {
                    AuthorizedKeysEntry entry = AuthorizedKeysEntry.parse(line);
                    // Only lines that parse and whose comment equals the argument exactly are
                    // dropped. Comment lines, blank lines and unparsable lines are written back
                    // unchanged. Every kept line ends with the platform separator, so other line
                    // endings get normalized.
                    if (entry != null && entry.getComment().equals(comment)) {
                        removedCount++;
                    } else {
                        writer.write(line);
                        writer.write(lineSeparator);
                    }
                }
            } catch (IOException e) {
                // error occurred during rewrite, keep a copy of the original file beside it
                Files.move(tmp, authorizedKeys.resolveSibling(tmp.getFileName()));
                // Before rethrowing, the temp copy has been moved beside the real file under its
                // temp name, which keeps the pre-rewrite content recoverable.
                throw e;
            } finally {
                // After a success this deletes the temp copy. After a failure the copy has already
                // been moved, so nothing is deleted.
                Files.deleteIfExists(tmp);
            }
            // Number of dropped lines. When nothing matched it is zero, and the file has still
            // been rewritten.
            return removedCount;
        }
    }
    @Override
    public List<AuthorizedKeysEntry> list() throws IOException {
        Path authorizedKeys = createFileIfNotExists();
        try (Stream<String> lines = Files.lines(authorizedKeys)) {
            return lines
                    .map((line) -> AuthorizedKeysEntry.parse(line))
                    .filter((entry) -> entry != null)
                    .collect(Collectors.toList());
        }
    }
}

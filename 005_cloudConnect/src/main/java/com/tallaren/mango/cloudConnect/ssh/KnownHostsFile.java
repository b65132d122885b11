/*
 * Keeps a known-hosts text file in step with entry operations, resolving the path from the
 * supplier on every call. add appends one rendered line. remove copies the file aside and rewrites
 * it without the lines whose host field matches. Both run under a per-instance reentrant monitor
 * and call createIfNotExists while holding it. list creates a missing file and then parses its
 * lines without taking the lock.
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

public class KnownHostsFile implements KnownHosts {

    private final Object fileLock = new Object();
    private final Supplier<Path> pathSupplier;

    public KnownHostsFile(Supplier<Path> pathSupplier) {
        this.pathSupplier = pathSupplier;
    }

    @Override
    public Path createIfNotExists() throws IOException {
        synchronized (fileLock) {
            Path knownHosts = pathSupplier.get();
            // A file created by someone else after this check triggers FileAlreadyExistsException,
            // which is ignored, so the existing file is used.
            if (!Files.exists(knownHosts)) {
                try {
                    // limit permissions to rw-r--r--
                    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-r--r--");
                        Files.createFile(knownHosts, PosixFilePermissions.asFileAttribute(perms));
                    } else {
                        Files.createFile(knownHosts);
                    }
                } catch (FileAlreadyExistsException e) {
                    // something else created it first, let it slide :)
                }
            }
            return knownHosts;
        }
    }

    @Override
    public void add(KnownHostsEntry entry) throws IOException {
        add(entry.toString());
    }

    @Override
    public void add(String entry) throws IOException {
        synchronized (fileLock) {
            Path knownHosts = createIfNotExists();
            // Needs the file to exist, because APPEND alone does not create it. Writes the entry
            // in UTF-8 with the platform line separator.
            Files.write(knownHosts, Arrays.asList(entry), StandardOpenOption.APPEND);
        }
    }

    @Override
    public int remove(String hostname) throws IOException {
        // The null check runs before the lock is taken, so a null argument fails without touching
        // the file.
        Objects.requireNonNull(hostname);
        synchronized (fileLock) {
            int removedCount = 0;

            Path knownHosts = createIfNotExists();
            // Rewrites the file in place from a temp copy, so the known-hosts file keeps its path
            // and attributes.
            Path tmp = Files.createTempFile("known_hosts_", ".tmp");
            Files.copy(knownHosts, tmp, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

            try (BufferedReader reader = Files.newBufferedReader(tmp);
                 Writer writer = Files.newBufferedWriter(knownHosts, StandardOpenOption.WRITE,
                         StandardOpenOption.TRUNCATE_EXISTING)) {
                String line;
                String lineSeparator = System.lineSeparator();

                while ((line = reader.readLine()) != null) {
                    KnownHostsEntry entry = KnownHostsEntry.parse(line);
                    // Matches the whole first field exactly. A host on another port must be passed
                    // in bracketed form, e.g. "[h]:2222", and a comma-separated or hashed host
                    // field matches only its full text.
                    if (entry != null && hostname.equals(entry.getHostname())) {
                        removedCount++;
                    } else {
                        writer.write(line);
                        writer.write(lineSeparator);
                    }
                }
            } catch (IOException e) {
                // error occurred during rewrite, keep a copy of the original file beside it
                Files.move(tmp, knownHosts.resolveSibling(tmp.getFileName()));
                // Rethrows after the temp copy has been moved next to the real file, which keeps
                // the pre-rewrite content.
                throw e;
            } finally {
                // After a failure this finds nothing to delete, because the copy was already
                // moved.
                Files.deleteIfExists(tmp);
            }

            return removedCount;
        }
    }

    @Override
    public List<KnownHostsEntry> list() throws IOException {
        Path knownHosts = createIfNotExists();
        try (Stream<String> lines = Files.lines(knownHosts)) {
            // Skips comments, blank lines and lines with fewer than three fields.
            return lines
                    .map((line) -> KnownHostsEntry.parse(line))
                    .filter((entry) -> entry != null)
                    .collect(Collectors.toList());
        }
    }
}

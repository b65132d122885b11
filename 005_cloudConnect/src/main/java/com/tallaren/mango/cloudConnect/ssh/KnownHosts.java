/*
 * Abstracts a store of known-host lines: create the file, append entries, remove lines by
 * hostname, and list parsed entries.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface KnownHosts {

    Path createIfNotExists() throws IOException;

    void add(KnownHostsEntry entry) throws IOException;
    void add(String entry) throws IOException;

    int remove(String hostname) throws IOException;

    List<KnownHostsEntry> list() throws IOException;

}

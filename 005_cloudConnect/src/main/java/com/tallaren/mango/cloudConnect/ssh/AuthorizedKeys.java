/*
 * Abstracts a store of authorized-key lines: create the backing file, append entries, remove them
 * by comment, and list the parsed entries.
 */
package com.tallaren.mango.cloudConnect.ssh;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public interface AuthorizedKeys {

    Path createFileIfNotExists() throws IOException;

    void add(String entry) throws IOException;
    void add(AuthorizedKeysEntry entry) throws IOException;

    int remove(String comment) throws IOException;

    List<AuthorizedKeysEntry> list() throws IOException;

}

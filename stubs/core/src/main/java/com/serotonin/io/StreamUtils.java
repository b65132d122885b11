/*
 * Copies in to out and returns the number of bytes copied.
 */
package com.serotonin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in core: stream helpers. */
public class StreamUtils {
    public static long transfer(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}

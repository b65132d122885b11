// Stand-in for the PakBus library's GetFileTran (called members only). Outcome 0 = ok, then CODES_OK0 (9 = no such file).
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The logger answers with fragments, each with a more flag. */
public class GetFileTran extends Transaction {
    private final String fileName;
    private final GetFileClient client;

    public GetFileTran(String fileName, GetFileClient client) {
        this.fileName = fileName;
        this.client = client;
    }

    byte type() {
        return Wire.GET_FILE;
    }

    void write_request(DataOutputStream out) throws IOException {
        out.writeUTF(fileName);
    }

    void on_response(DataInputStream in) throws Exception {
        boolean more = in.readBoolean();
        byte[] fragment = in.readAllBytes();
        if (fragment.length > 0 && !client.on_fragment(this, fragment))
            fail(Wire.ABORTED);
        else if (!more)
            complete(0);
    }

    int[] codes() {
        return CODES_OK0;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}

// Stand-in for the PakBus library's SendFileTran (called members only). Outcome 0 = ok, then CODES_OK0.
package com.campbellsci.pakbus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Sends the file in fragments; the logger acknowledges each and stores the file after the last. */
public class SendFileTran extends Transaction {
    static final int FRAGMENT = 1024;
    private final SendFileClient client;
    private final String fileName;
    private final byte[] content;
    private int sent;

    /** The stream is read to its end here. */
    public SendFileTran(SendFileClient client, InputStream in, String fileName) throws IOException {
        this.client = client;
        this.fileName = fileName;
        this.content = in.readAllBytes();
    }

    byte type() {
        return Wire.SEND_FILE;
    }

    void write_request(DataOutputStream out) throws IOException {
        int n = Math.min(FRAGMENT, content.length - sent);
        out.writeUTF(fileName);
        out.writeInt(sent);
        out.writeBoolean(sent + n >= content.length);
        out.writeInt(n);
        out.write(content, sent, n);
    }

    void on_response(DataInputStream in) throws Exception {
        sent = Math.min(content.length, sent + FRAGMENT);
        if (!client.on_progress(this, content.length, sent))
            fail(Wire.ABORTED);
        else if (sent >= content.length)
            complete(0);
        else
            sendAgain = true;
    }

    int[] codes() {
        return CODES_OK0;
    }

    void report(int outcome) throws Exception {
        client.on_complete(this, outcome);
    }
}

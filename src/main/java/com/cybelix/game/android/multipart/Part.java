package com.cybelix.game.android.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** One field of a multipart/form-data body: its headers and its data. */
public abstract class Part {

    static final Charset UTF_8 = Charset.forName("UTF-8");
    static final byte[] CRLF = { '\r', '\n' };
    static final byte[] DASHES = { '-', '-' };

    private final byte[] mHeaders;

    /** fileName is null for a field that is not a file. */
    protected Part(String name, String fileName, String contentType) {
        StringBuilder headers = new StringBuilder("Content-Disposition: form-data; name=\"")
                .append(name).append('"');
        if (fileName != null) {
            headers.append("; filename=\"").append(fileName).append('"');
        }
        headers.append("\r\nContent-Type: ").append(contentType).append("\r\n\r\n");
        mHeaders = headers.toString().getBytes(UTF_8);
    }

    protected abstract long dataLength();

    protected abstract void writeData(OutputStream out) throws IOException;

    /** Byte count of {@link #writeTo} with this boundary. */
    long length(byte[] boundary) {
        return DASHES.length + boundary.length + CRLF.length + mHeaders.length + dataLength()
                + CRLF.length;
    }

    void writeTo(OutputStream out, byte[] boundary) throws IOException {
        out.write(DASHES);
        out.write(boundary);
        out.write(CRLF);
        out.write(mHeaders);
        writeData(out);
        out.write(CRLF);
    }
}

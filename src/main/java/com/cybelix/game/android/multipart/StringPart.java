/*
 * A part of a multipart body whose data is a fixed text value, encoded once to UTF-8 so the
 * reported length and the written bytes always match.
 */
package com.cybelix.game.android.multipart;

import java.io.IOException;
import java.io.OutputStream;

public class StringPart extends Part {

    private final byte[] mValue;

    public StringPart(String name, String value) {
        super(name, null, "text/plain; charset=UTF-8");
        mValue = value.getBytes(UTF_8);
    }

    @Override
    protected long dataLength() {
        return mValue.length;
    }

    @Override
    protected void writeData(OutputStream out) throws IOException {
        out.write(mValue);
    }
}

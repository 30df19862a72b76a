/*
 * Builds a multipart/form-data HTTP body from parts under one random boundary. Each part writes
 * its own delimiter, headers and data, and the entity adds the closing delimiter. getContentLength
 * sums the same pieces, so the declared length matches what writeTo sends.
 */
package com.cybelix.game.android.multipart;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/** A multipart/form-data request body made of the given parts. */
public class MultipartEntity extends AbstractHttpEntity {

    private static final char[] BOUNDARY_CHARS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    private final Part[] mParts;
    private final byte[] mBoundary;

    public MultipartEntity(Part[] parts) {
        mParts = parts;
        Random random = new Random();
        // Ten dashes plus 30 random alphanumerics give a 40-character boundary. The Content-Type
        // carries it bare, while the delimiters in the body put "--" before it.
        StringBuilder boundary = new StringBuilder("----------");
        for (int i = 0; i < 30; i++) {
            boundary.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
        }
        mBoundary = boundary.toString().getBytes(Part.UTF_8);
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because writeTo rebuilds the bytes from the parts each time instead of
        // reading a one-shot stream.
        return true;
    }

    @Override
    public long getContentLength() {
        // With the 40-byte boundary, the closing delimiter adds 2 + 40 + 2 + 2 = 46 bytes to the
        // summed part lengths.
        long length = 0;
        for (Part part : mParts) {
            length += part.length(mBoundary);
        }
        // Closing delimiter: "--" boundary "--" CRLF.
        return length + Part.DASHES.length + mBoundary.length + Part.DASHES.length
                + Part.CRLF.length;
    }

    @Override
    public InputStream getContent() throws IOException {
        // The whole body, file contents included, is built in memory before it is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (Part part : mParts) {
            part.writeTo(out, mBoundary);
        }
        out.write(Part.DASHES);
        out.write(mBoundary);
        out.write(Part.DASHES);
        out.write(Part.CRLF);
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}

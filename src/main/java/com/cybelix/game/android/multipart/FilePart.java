/*
 * Multipart part that streams a file's bytes as its data, with the data length taken from the
 * file's size.
 */
package com.cybelix.game.android.multipart;

import com.cybelix.game.android.utils.IOUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A file field, sent under the file's own name as application/octet-stream. */
public class FilePart extends Part {

    private final File mFile;

    public FilePart(String name, File file) throws FileNotFoundException {
        super(name, file.getName(), "application/octet-stream");
        // A missing path or a directory is rejected at construction, so later writes start from a
        // regular file.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        mFile = file;
    }

    @Override
    protected long dataLength() {
        return mFile.length();
    }

    @Override
    protected void writeData(OutputStream out) throws IOException {
        // Opening a fresh stream on every write lets the entity be written more than once; the
        // finally block closes the stream even when copying fails.
        InputStream in = new FileInputStream(mFile);
        try {
            IOUtilities.copy(in, out);
        } finally {
            IOUtilities.closeStream(in);
        }
    }
}

/*
 * Holds a transaction body that is filled by write calls and read back later. It stays in a byte
 * array while small and spills to a temporary file past 100 KiB. Writes go through an output
 * stream capped by the recording limit; finishWriting freezes memory data into bytes or closes the
 * file stream. openStream and getBytes read whichever form exists, caching file contents behind a
 * soft reference. Temp files live in one shared directory and are deleted by a Cleaner once the
 * body is unreachable, by release, or at JVM exit.
 */
package com.xk72.charles.model;

import com.renleto.CharlesContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Cleaner;
import java.lang.ref.SoftReference;
import java.util.logging.Level;
import java.util.logging.Logger;

class TransactionBody {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.model.TransactionBody");

    private static final Cleaner CLEANER = Cleaner.create();

    private static final int MEMORY_LIMIT = 100 * 1024;
    private static final int MEBIBYTE = 1024 * 1024;

    private OutputStream output;
    private File file;
    private byte[] bytes;
    private int size;
    /**
     * The recording limit in mebibytes is converted to bytes; it is 0 without a context, and the
     * constructor turns any non-positive value into Integer.MAX_VALUE, which is effectively
     * unlimited.
     */
    private int limit = CharlesContext.getInstance() != null ? CharlesContext.getInstance().getConfiguration().getRecordingConfiguration().getLimit() * MEBIBYTE : 0;

    /**
     * Soft reference, so the garbage collector may drop a file body that has been read into
     * memory; getBytes then reads it again.
     */
    private SoftReference<byte[]> cachedBytes;

    public TransactionBody() {
        if (limit <= 0)
            this.limit = Integer.MAX_VALUE;
    }

    public TransactionBody(byte[] bytes) {
        this();

        // A failed write is only logged and leaves neither bytes nor file, so hasData returns
        // false.
        if (bytes.length > MEMORY_LIMIT) {
            try {
                File file = writeTempFile(bytes);
                // The clean-up action captures the local file, not this, since a Cleaner action
                // that references its object keeps it reachable and never runs.
                CLEANER.register(this, () -> file.delete());

                this.file = file;
            } catch (IOException e) {
                logError(e);
            }
        } else {
            this.bytes = bytes;
        }
    }

    public static boolean fitsInMemory(byte[] bytes) {
        return bytes.length <= MEMORY_LIMIT;
    }

    public synchronized void write(byte[] data, int len) {
        if (output == null)
            this.output = new ByteArrayOutputStream();

        // The first write that would pass 100 KiB creates the temp file and copies the buffered
        // bytes into it; a failed spill is logged and writing carries on into the current stream.
        if (file == null && size + len > MEMORY_LIMIT) {
            try {
                final File file = createTempBodyFile();
                CLEANER.register(this, () -> file.delete());

                this.file = file;
                output = spillToFile((ByteArrayOutputStream) output, this.file);
            } catch (IOException e) {
                logError(e);
            }
        }

        try {
            // Data beyond the limit is dropped: with a 1 MiB limit (1048576) and size 1048000, a
            // 1000-byte write stores 576 bytes and later writes store nothing.
            int writeLen = Math.min(len, limit - size);

            output.write(data, 0, writeLen);
            size += writeLen;

            // The content has changed, so any cached file read is stale.
            cachedBytes = null;
        } catch (IOException e) {
            logError(e);
        }
    }

    /**
     * Freezes an in-memory body into bytes; a file stream is closed here.
     */
    public synchronized void finishWriting() {
        if (output != null) {
            if (output instanceof ByteArrayOutputStream)
                this.bytes = ((ByteArrayOutputStream) output).toByteArray();
            else {
                try {
                    output.close();
                } catch (IOException e) {
                    logError(e);
                }
            }
            // With output cleared, reads fall through to the file or to the frozen bytes.
            this.output = null;
        }
    }

    public synchronized boolean hasData() {
        return output != null || bytes != null || (file != null && file.canRead());
    }

    public synchronized boolean isInMemory() {
        return file == null;
    }

    /**
     * Checks sources in order: the live memory buffer (copied), then the file (cached bytes
     * first), then frozen bytes; returns null when none exists or the file is missing.
     */
    public synchronized InputStream openStream() {
        flushOutput();

        if (output != null && output instanceof ByteArrayOutputStream)
            return new ByteArrayInputStream(((ByteArrayOutputStream) output).toByteArray());

        if (file != null) {
            if (cachedBytes != null) {
                byte[] bytes = cachedBytes.get();
                if (bytes != null)
                    return new ByteArrayInputStream(bytes);
            }

            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        if (bytes != null)
            return new ByteArrayInputStream(bytes);

        return null;
    }

    public synchronized byte[] getBytes() {
        flushOutput();

        if (output != null && output instanceof ByteArrayOutputStream)
            return ((ByteArrayOutputStream) output).toByteArray();

        if (file != null) {
            if (cachedBytes != null) {
                byte[] bytes = cachedBytes.get();
                if (bytes != null)
                    return bytes;
            }

            byte[] data;
            try {
                data = readFile(file);
            } catch (IOException e) {
                logError(e);
                return null;
            }
            // The same array is cached and returned, so callers share it with later calls.
            cachedBytes = new SoftReference<>(data);
            return data;
        }

        return bytes;
    }

    private synchronized void flushOutput() {
        if (output != null) {
            try {
                output.flush();
            } catch (IOException e) {
                logError(e);
            }
        }
    }

    private void logError(final IOException e) {
        LOG.log(Level.WARNING, e.toString(), e);
    }

    public synchronized void release() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        if (file != null)
            file.delete();

        output = null;
        bytes = null;
        file = null;
        cachedBytes = null;
    }

    private static File getTempDir() throws IOException {
        // Lazily creates one shared directory by reserving a unique temp file name, deleting that
        // file and making a directory in its place.
        if (tempDir == null) {
            File temp = File.createTempFile("charles", null);
            temp.delete();
            temp.mkdir();
            temp.deleteOnExit();

            tempDir = temp;
        }

        return tempDir;
    }

    private static File createTempBodyFile() throws IOException {
        File file = File.createTempFile("charles_body", null, getTempDir());
        file.deleteOnExit();
        return file;
    }

    private static File writeTempFile(byte[] bytes) throws IOException {
        File file = createTempBodyFile();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }

        return file;
    }

    /**
     * Returns the file stream still open, so later writes append after the copied memory contents.
     */
    private static OutputStream spillToFile(ByteArrayOutputStream existingStream, File file) throws IOException {
        OutputStream fileOutput;
        fileOutput = new FileOutputStream(file);
        fileOutput.write(existingStream.toByteArray());
        return fileOutput;
    }

    private static byte[] readFile(File file) throws IOException {
        int l = (int) file.length();
        byte[] data = new byte[l];

        try (FileInputStream stream = new FileInputStream(file)) {
            int offset = 0;
            // Loops because one read may return fewer bytes than requested.
            while (offset < l)
                offset += stream.read(data, offset, l - offset);
        }

        return data;
    }

    private static File tempDir;

}

/*
 * Static helpers for file and stream work: checking that a directory is writable, replacing a file
 * through a temporary file, copying, reading text or a whole buffer, and extracting zip archives.
 * Copying funnels through copyWithBuffer with an 8 KB buffer. It is reached from copyFile through
 * copyAndClose and copy, and from unzip.
 */
package com.xk72.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

public class StreamUtils {

    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Creates the directory if it is missing, then probes it with a timestamp-named file that the
     * finally block always tries to delete.
     */
    public static boolean isWritableDir(File dir) {
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }
        File testFile = new File(dir, System.currentTimeMillis() + ".tmp");
        try {
            return testFile.createNewFile();
        } catch (IOException io) {
            return false;
        } finally {
            testFile.delete();
        }
    }

    public static void writeAtomically(File file, FileWriteAction action) throws IOException {
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        // The temp file lives in the system temp directory, so renaming it onto the target may
        // fail, for example across file systems.
        File tempFile = File.createTempFile("charles", null);
        try {
            action.writeTo(tempFile);
        } catch (IOException e) {
            tempFile.delete();
            throw e;
        } catch (RuntimeException e) {
            tempFile.delete();
            throw e;
        }

        // renameTo returns false rather than throwing. On failure any existing target is deleted
        // and the rename retried, and only if that also fails is the content copied.
        if (!tempFile.renameTo(file)) {
            // rename failed: try and delete existing and rename again:

            if (file.exists() && file.delete()) {
                if (tempFile.renameTo(file)) {
                    return;
                }
            }

            // otherwise copy the file contents, but only if all the renames fail:

            copyFile(tempFile, file);
            tempFile.delete();
        }
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        copyAndClose(new FileInputStream(sourceFile), new FileOutputStream(destFile));
    }

    public static void copy(final InputStream is, final OutputStream os) {
        copyWithBuffer(is, os, BUFFER_SIZE);
    }

    /**
     * Lombok's SneakyThrows lets IOExceptions from read and write escape unchecked, so copy and
     * its callers need no throws clause for them.
     */
    @SneakyThrows
    public static void copyWithBuffer(final InputStream is, final OutputStream os, final int bufferSize) {
        final byte[] buf = new byte[bufferSize];
        int b = is.read(buf, 0, bufferSize);
        while (b != -1) {
            os.write(buf, 0, b);
            b = is.read(buf, 0, bufferSize);
        }
    }

    public static void copyAndClose(InputStream is, OutputStream os) throws IOException {
        try {
            // Nested finally blocks close the output even when closing the input throws.
            try {
                copy(is, os);
            } finally {
                is.close();
            }
        } finally {
            os.close();
        }
    }

    public static String readText(InputStream is, String charset) throws IOException {
        int numCharsRead;
        try (StringWriter buf = new StringWriter(); InputStreamReader in = charset != null ? new InputStreamReader(is, charset) : new InputStreamReader(is)) {
            char[] chars = new char[BUFFER_SIZE];
            numCharsRead = in.read(chars, 0, BUFFER_SIZE);
            while (numCharsRead != -1) {
                buf.write(chars, 0, numCharsRead);
                numCharsRead = in.read(chars, 0, BUFFER_SIZE);
            }
            return buf.toString();
        }
    }

    /**
     * Returns the number of bytes read, which is below buf.length only at end of stream. Example:
     * a 10-byte buffer filled as 4 then 6 bytes gives pos 10; the next read asks for 0 bytes and
     * the count > 0 check ends the loop.
     */
    public static int readFully(InputStream is, byte[] buf) throws IOException {
        int pos = 0;
        int count = buf.length - pos;
        int numBytesRead = is.read(buf, pos, count);
        while (numBytesRead != -1 && count > 0) {
            pos += numBytesRead;
            count -= numBytesRead;
            numBytesRead = is.read(buf, pos, count);
        }
        return pos;
    }

    public static void unzip(InputStream inputStream, File outputDir) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry = zipInputStream.getNextEntry();
        File canonicalOutputDir = outputDir.getCanonicalFile();

        while (zipEntry != null) {
            File outputFile = new File(outputDir, zipEntry.getName());
            // Canonical paths resolve '..', so an entry such as '../x.txt' aborts extraction with
            // an IOException; files from earlier entries stay written.
            if (!outputFile.getCanonicalFile().toPath().startsWith(canonicalOutputDir.toPath())) {
                throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
            }

            if (zipEntry.isDirectory()) {
                outputFile.mkdirs();
            } else {
                if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }
                // ZipInputStream returns -1 at the end of the current entry, so copy writes just
                // this entry's bytes.
                try (FileOutputStream outputStram = new FileOutputStream(outputFile)) {
                    copy(zipInputStream, outputStram);
                }
            }

            zipEntry = zipInputStream.getNextEntry();
        }
    }

}

package com.renratro.android.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class FileUtil {
    private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Constant to track the version of the obfuscation operation. Please update this if making changes
     * to the obfuscation algorithm
     */
    private static final short OBFUSCATION_VERSION = (short) 1;

    /**
     * Writes content to fileName under the external storage root and replaces any existing file
     * there. It returns false when storage is not mounted or the write fails. Errors are logged,
     * not thrown.
     */
    public static boolean writeToExternalStorage(String fileName, String content) {
        boolean isSuccess = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            File sdCard = Environment.getExternalStorageDirectory();
            String filePath = sdCard.getPath() + "/" + fileName;
            File outputFile = new File(filePath);

            FileOutputStream fos = null;

            try {
                fos = new FileOutputStream(outputFile);
                // getBytes() with no argument encodes using the platform default charset.
                fos.write(content.getBytes());
                isSuccess = true;
            } catch (FileNotFoundException e) {
                log.error("File Not Found.", e);
            } catch (IOException e) {
                log.error("Unable to write to File.", e);
            } finally {
                // Runs on both success and failure. safeClose accepts the null left behind when
                // the file could not be opened.
                safeClose(fos);
            }
        }
        return isSuccess;
    }

    /**
     * Closes the passed OutputStream to the best of its ability.
     *
     * @param os
     *            to close, may be null
     */
    private static void safeClose(OutputStream os) {
        if (os == null) {
            return;
        }
        try {
            os.close();
        } catch (IOException e) {
            log.error("Unable to close OutputStream.", e);
        }
    }

    /**
     * Writes the data XOR'd with a random byte into another stream, preceded by the
     * obfuscation version and the random byte. Both streams are closed afterwards.
     * 
     * @param inputstream
     *            Original data
     * @param outputstream
     *            Ouput Stream
     * @throws IOException
     */
    public static void obfuscateData(InputStream inputstream, OutputStream outputstream) throws IOException {
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(outputstream));

        try {
            // Write the version number
            dos.writeShort(OBFUSCATION_VERSION);

            // Make random byteto XOR the data (cannot be zero though)
            byte xor = (byte) (new Random(System.currentTimeMillis()).nextInt(255) + 1);

            // Write the random byte to the file to be used later for unobuscating
            dos.write(xor);

            // The key is in 1..255 before the cast, so it is never zero and the data always
            // changes. For example, nextInt returning 254 gives 255, which is stored as the byte
            // 0xFF.
            XORData(inputstream, dos, xor);

        } catch (IOException e) {
            // Failures are logged and rethrown, so the caller learns the output may hold a partial
            // record.
            log.error("Failed to XOR data", e);
            throw e;
        } finally {
            try {
                // Closing dos first flushes the buffered header and data, and also closes
                // outputstream underneath.
                dos.close();
            } catch (IOException e) {
                log.debug("Failed to close outputstream. Whatever");
            }
            try {
                inputstream.close();
            } catch (IOException e) {
                log.debug("Failed to close inputstream. Whatever");
            }
        }
    }

    /**
     * Reads data written by obfuscateData, XORs it back with the stored byte and writes
     * the original data into another stream. Both streams are closed afterwards.
     * 
     * @param inputstream
     *            Obfuscated data
     * @param outputstream
     *            Ouput Stream
     * @throws IOException
     */
    public static void unobfuscateData(InputStream inputstream, OutputStream outputstream) throws IOException {
        DataInputStream dis = new DataInputStream(inputstream);
        BufferedOutputStream bos = new BufferedOutputStream(outputstream);
        try {

            // Read in the version of the obfuscation algorithm
            short obfuscationVersion = dis.readShort();
            // readShort needs two bytes. A shorter stream throws EOFException, which is logged and
            // rethrown below like any other read failure.
            switch (obfuscationVersion) {
            case 1:
                // Read in the xor for the remaining data
                byte xor = dis.readByte();

                XORData(dis, bos, xor);

                break;
            // An unknown version writes nothing, so the output is closed empty.
            default:
                log.warn("Unsupported obfuscation version: " + obfuscationVersion);
            }
        } catch (IOException e) {
            log.error("Failed to XOR data", e);
            throw e;
        } finally {
            try {
                // Closing bos flushes and closes outputstream, and closing dis closes inputstream.
                bos.close();
            } catch (IOException e) {
                log.debug("Failed to close outputstream. Whatever");
            }
            try {
                dis.close();
            } catch (IOException e) {
                log.debug("Failed to close inputstream. Whatever");
            }
        }
    }

    /**
     * XOR random byte onto data from one stream and write the data into another stream
     * 
     * @param is
     * @param os
     * @param rnd
     * @throws IOException
     */
    private static void XORData(InputStream is, OutputStream os, byte rnd) throws IOException {

        // XOR with the same byte undoes itself, so this routine both encodes and decodes. Only the
        // numRead bytes filled by each read are changed and written.
        byte[] buf = new byte[1024];
        int numRead = -1;
        while ((numRead = is.read(buf)) != -1) {
            for (int i = 0; i < numRead; i++) {
                buf[i] = (byte) (buf[i] ^ rnd);
            }
            os.write(buf, 0, numRead);
        }

        // Flushes so buffered output reaches the wrapped stream even if the caller does not close
        // it.
        os.flush();
    }
}

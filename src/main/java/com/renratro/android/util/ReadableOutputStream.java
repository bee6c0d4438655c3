package com.renratro.android.util;

import java.io.IOException;
import java.io.OutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * An {@link OutputStream} that enables writing data to it and reading it back
 * sequentially.
 * 
 * It holds a variable-sized internal buffer that keeps all the data that is
 * written to it in a FIFO queue (see {@link ByteQueue}).
 * 
 * Please note that writing to a {@link ReadableOutputStream} after it is closed
 * with the {@link #close()} method throws an {@link IOException}.
 */
public class ReadableOutputStream extends OutputStream {
    private static final Logger s_logger = LoggerFactory.getLogger(ReadableOutputStream.class);

    /**
     * Set by close and checked by every write method. It is never reset, so a closed stream stays
     * closed.
     */
    protected boolean f_isOutputClosed = false;
    /**
     * Holds written bytes until they are read. This class extends OutputStream, so the read,
     * available, mark, reset and skip methods below are its own API, not InputStream overrides. An
     * instance cannot be passed where an InputStream is expected.
     */
    private final ByteQueue f_byteQueue = new ByteQueue();

    @Override
    public void flush() throws IOException {
        // Nothing to flush, written data goes straight into the queue
    }

    /**
     * Writes a maximum of <code>len</code> bytes from the byte array
     * <code>b</code> to the readable output stream buffer, starting from offset
     * <code>off</code>.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (f_isOutputClosed) {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }
        // The isDebugEnabled guard skips building the message string when debug logging is off.
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Writing " + len + " bytes from index " + off + " of a byte[] to the ReadableOutputStream");
        }
        f_byteQueue.enqueue(b, off, len);
    }

    /**
     * Writes a maximum of <code>b.length</code> bytes from byte array
     * <code>b</code> from index 0 to the buffer of the ReadableOutputStream
     * 
     * @see #write(byte[], int, int)
     */
    @Override
    public void write(byte[] b) throws IOException {
        // The closed check repeats in write(b, 0, b.length), which this method delegates to. With
        // debug logging on, one call logs two lines.
        if (f_isOutputClosed) {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Writing a byte[] of size " + b.length + " to the ReadableOutputStream");
        }
        write(b, 0, b.length);
    }

    /**
     * Writes a single byte to the buffer of the ReadableOutputStream
     */
    @Override
    public void write(int b) throws IOException {
        if (f_isOutputClosed) {
            throw new IOException("This output stream has already been closed, writing is not allowed");
        }
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Writing a byte [" + b + "] to the ReadableOutputStream");
        }
        // Only the low eight bits of b are kept, as OutputStream.write(int) specifies.
        f_byteQueue.enqueue((byte) b);
    }

    /**
     * Called to read a single byte from the ReadableOutputStream. As can be seen
     * from the method signature, the byte is returned as an <code>int</code>.
     * 
     * If the content written to this buffer has finished (end of stream), then
     * the value returned is -1.
     * 
     * Furthermore, if no data has yet been written to this buffer, then this
     * method blocks forever until data is written, or the buffer is closed.
     * 
     * @return 0-255 unsigned byte in int type or -1 if EOF
     */
    public int read() throws IOException {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("read() called, returns the byte read or -1 if EOF");
        }
        try {
            return f_byteQueue.dequeue();
        } catch (InterruptedException e) {
            // Rethrown as an IOException, since read methods only
            // declare IOException
            throw new IOException("Interrupted while trying to dequeue a byte");
        }
    }

    /**
     * Returns an estimate of the number of bytes that are currently in the
     * readable buffer.
     * 
     * Clearly this might change immediately after returning from this method,
     * but for now, it is the best we can do.
     */
    public int available() {
        return f_byteQueue.size();
    }

    /**
     * Closes the writable output stream and makes the internal queue
     * read-only. Writing after close throws an {@link IOException}.
     * 
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        // After close, writes fail on the flag check. Making the queue read-only lets reads reach
        // end of stream once the queued bytes are used up.
        f_isOutputClosed = true;
        f_byteQueue.makeReadOnly();
    }

    /**
     * Currently not supported - throws an {@link UnsupportedOperationException}
     * 
     * @param readlimit
     *            number of bytes mark can do
     */
    public synchronized void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>false</code> as mark in {@link ReadableOutputStream} is not
     * supported
     * 
     * @return <code>false</code>
     */
    public boolean markSupported() {
        return false;
    }

    /**
     * Reads up to <code>len</code> number of bytes into <code>b</code> buffer
     * starting from offset <code>off</code>. When encountering EOF, it returns
     * -1 to indicate that.
     * 
     * If no new bytes are available and the underlying output stream has not
     * been closed, then this method will block until the underlying output
     * stream is closed, or more bytes are written.
     * 
     * If <code>len</code> is not positive, it is returned without reading.
     * 
     * @param b
     *            byte buffer of the ReadableOutputStream
     * @param off
     *            start index in the buffer where to start
     * @param len
     *            number of bytes to try to read from the buffer
     * @return number of bytes read
     * @throws NullPointerException
     *             when <code>b</code> is null
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("read(buf, " + off + ", " + len + ") called");
        }
        // This check comes before the len test, so a null buffer throws even when len is 0.
        if (b == null) {
            throw new NullPointerException("You are an idiot. Dont use my code.");
        }

        try {
            // A len of 0 returns 0 without touching the queue, so it never blocks. A negative len
            // is returned unchanged.
            return (len > 0 ? f_byteQueue.dequeue(b, off, len) : len);
        } catch (InterruptedException e) {
            // Rethrown as an IOException, since read methods only
            // declare IOException
            throw new IOException("Interrupted while trying to dequeue up to " + len + " bytes");
        }
    }

    /**
     * Reads up to enough bytes to fill <code>b</code> buffer
     * 
     * @return number of bytes read
     * @see #read(byte[], int, int)
     */
    public int read(byte[] b) throws IOException {
        // b.length is read here, so a null b throws before the explicit check in read(b, off,
        // len).
        return read(b, 0, b.length);
    }

    /**
     * Currently not supported. It throws an {@link UnsupportedOperationException}
     * 
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Currently not supported. It throws an {@link UnsupportedOperationException}
     * 
     * @param n
     *            number of bytes to skip
     */
    public long skip(long n) throws IOException {
        // skip, mark and reset all throw, so reading forward is the only way to move past bytes.
        throw new UnsupportedOperationException();
    }
}

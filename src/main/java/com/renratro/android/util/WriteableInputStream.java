package com.renratro.android.util;

import java.io.IOException;
import java.io.InputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class WriteableInputStream extends InputStream {
    private static final Logger s_logger = LoggerFactory.getLogger(WriteableInputStream.class);
    private ByteQueue f_byteQueue = new ByteQueue();
    /**
     * Set by doneWriting, which close also calls, and never cleared. write checks it before
     * anything else.
     */
    private boolean f_doneWriting = false;
    /**
     * Once set, every read and available call throws this same exception before touching the
     * queue. Setting null clears it.
     */
    private IOException f_exception = null;

    /**
     * Only stores the exception. A read already waiting in the queue sees it only on its next
     * call.
     */
    public void setException(IOException ioException) {
        f_exception = ioException;
    }

    // Inherited Methods

    /**
     * Called to read a single byte from the WriteableInputStream. As can be seen from the method signature, the byte is returned as an
     * <code>int</code>.
     * 
     * If calls to {@link #doneWriting()} were already made, and all data was already read into the stream, then this method returns -1 to indicate
     * EOF.
     * 
     * If no data has yet been written to this buffer, then this method blocks forever until data is written, or the buffer is closed.
     * 
     * @return 0-255 unsigned byte in int type or -1 if EOF
     */
    @Override
    public int read() throws IOException {
        if (f_exception != null) {
            throw f_exception;
        }
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("read() called, returns the byte read or -1 if EOF");
        }
        try {
            return f_byteQueue.dequeue();
        } catch (InterruptedException e) {
            // Rethrown as an IOException, because we are implementing the
            // InputStream interface, we cannot add InterruptedException to
            // the interface
            throw new IOException("Interrupted while trying to dequeue a byte");
        }
    }

    /**
     * Returns an estimate of the number of bytes that are currently in the readable buffer.
     * 
     * Clearly this might change immediately after returning from this method, but for now, it is the best we can do.
     */
    @Override
    public int available() throws IOException {
        if (f_exception != null) {
            throw f_exception;
        }
        return f_byteQueue.size();
    }

    /**
     * Closes the stream. This method ensures that after that, all read and write invocations will not succeed.
     * 
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        // doneWriting comes first so further writes are rejected. The queue is then cleared, so
        // buffered bytes are dropped instead of read.
        doneWriting(); // Just to be sure that writing is not allowed
        f_byteQueue.clear(); // Just to ensure that reading is not allowed
    }

    /**
     * Currently not supported - throws an {@link UnsupportedOperationException}
     * 
     * @param readlimit
     *            number of bytes mark can do
     */
    @Override
    public synchronized void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>false</code> as mark in {@link WriteableInputStream} is by design not supported
     * 
     * @return <code>false</code>
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Reads up to <code>len</code> number of bytes into <code>b</code> buffer starting from offset <code>off</code>. When encountering EOF, it
     * returns -1 to indicate that.
     * 
     * If no new bytes are available and the caller has not yet finished writing to this stream by calling {@link #doneWriting()}, then this method
     * will block until {@link #doneWriting()} is called, or until more bytes are being written.
     * 
     * @param b
     *            byte buffer of the {@link WriteableInputStream}
     * @param off
     *            start index in the buffer where to start
     * @param len
     *            number of bytes to try to read from the buffer
     * @return number of bytes read
     * @throws NullPointerException
     *             when <code>b</code> is null
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (f_exception != null) {
            throw f_exception;
        }
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("read(buf, " + off + ", " + len + ") called");
        }
        // Comes after the stored-exception check, so a stored exception wins over a null buffer.
        if (b == null) {
            throw new NullPointerException("You are an idiot. Dont use my code.");
        }

        try {
            // A len of 0 returns 0 without touching the queue, so it never blocks. A negative len
            // is returned unchanged.
            return (len > 0 ? f_byteQueue.dequeue(b, off, len) : len);
        } catch (InterruptedException e) {
            // Rethrown as an IOException, because we are implementing the
            // InputStream interface, we cannot add InterruptedException to
            // the interface
            throw new IOException("Interrupted while trying to dequeue up to " + len + " bytes");
        }
    }

    /**
     * Reads up to enough bytes to fill <code>b</code> buffer
     * 
     * @return number of bytes read
     * @see #read(byte[], int, int)
     */
    @Override
    public int read(byte[] b) throws IOException {
        // b.length is read here, so a null b throws before the explicit check.
        return read(b, 0, b.length);
    }

    /**
     * Currently supported - softly: With forward only semantics, reset does not do anything.
     * 
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        // intentionally left blank
    }

    /**
     * Currently not supported - throws an {@link UnsupportedOperationException}
     * 
     * @param n
     *            number of bytes to skip
     */
    @Override
    public long skip(long n) throws IOException {
        // Unlike the InputStream default, this does not read and discard bytes. Callers must read
        // to move forward.
        throw new UnsupportedOperationException();
    }

    // Specific to WriteableInputStream

    /**
     * Marks the {@link WriteableInputStream} as finished to writing. Once this is done, the {@link WriteableInputStream} is in read-only mode.
     */
    public void doneWriting() {
        f_doneWriting = true;
        f_byteQueue.makeReadOnly();
    }

    /**
     * Returns true if and only if {@link #doneWriting()} was called
     * 
     * @return whether generating content to the stream is frozen
     */
    public boolean isDoneWriting() {
        return f_doneWriting;
    }

    /**
     * Writes a maximum of <code>len</code> bytes from byte array <code>b</code> to the readable output stream buffer.
     * 
     * @param b
     * @param offset
     * @param len
     * @throws IOException
     */
    public void write(byte[] b, int offset, int len) throws IOException {
        // Only the doneWriting flag gates writes. A stored exception does not stop writing.
        if (f_doneWriting) {
            throw new IOException("doneWriting() was called, writing is not allowed");
        }
        if (s_logger.isDebugEnabled()) {
            s_logger.debug("Writing " + len + " bytes from index " + offset + " of a byte[] to the ReadableOutputStream");
        }
        f_byteQueue.enqueue(b, offset, len);
    }

    public void write(byte[] b) throws IOException {
        // b.length is read here, so a null b throws before the doneWriting check.
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
        // A one-byte array routes single bytes through the same doneWriting check and queue path.
        // Only the low eight bits of b are kept.
        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write(buf, 0, 1);
    }
}

/*
 * Buffers bytes between a producer and a consumer: one side pushes data with write, the other
 * pulls it through the standard InputStream read methods, and both sides share one ByteQueue.
 * Reads wait up to the configured timeout and turn interruption or timeout into IOException.
 * doneWriting ends the write side by making the queue read-only. setException lets another party
 * make later reads and available() fail with a chosen error.
 */
package com.renratro.android.net;

import com.renratro.android.util.ByteQueue;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An InputStream-like object which extends the InputStream abstract class.
 * 
 * Instances of this class wrap a read-writable ByteQueue and provide
 * InputStream-like access to it.
 */
public class PersistentSocketInputStream extends InputStream
{
    private static final Logger s_logger = Logger.getLogger(PersistentSocketInputStream.class.getName());
    private ByteQueue f_byteQueue = null;
    /**
     * Passed unchanged to every ByteQueue dequeue; set it with setReadTimeout before reading,
     * since it starts at 0.
     */
    private long f_timeoutMs = 0;

    // Write-access permission to the ByteQueue
    private boolean f_doneWriting = false;

    // If not null, it was set by setException()
    private IOException f_exception = null;

    public PersistentSocketInputStream()
    {
        f_byteQueue = new ByteQueue();
    }

    /**
     * @param timeoutMs
     *            amount of time to wait when reading from the ByteQueue
     */
    public void setReadTimeout(long timeoutMs)
    {
        f_timeoutMs = timeoutMs;
    }

    /**
     * The stored exception is checked before any queued bytes, so once it is set, read and
     * available throw it even while data remains.
     */
    public void setException(IOException e)
    {
        f_exception = e;
    }

    @Override
    public int read() throws IOException
    {
        if (f_exception != null)
        {
            throw f_exception;
        }
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest("read() called, returns the byte read or -1 if EOF");
        }
        try
        {
            return f_byteQueue.tryDequeue(f_timeoutMs);
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while trying to dequeue a byte");
        }
        catch (TimeoutException e)
        {
            throw new IOException("read() timed out after " + f_timeoutMs + " milliseconds");
        }
    }

    @Override
    public int available() throws IOException
    {
        if (f_exception != null)
        {
            throw f_exception;
        }
        return f_byteQueue.size();
    }

    @Override
    public void close() throws IOException
    {
        // Marks writing finished before clearing, so any write after close fails with IOException
        // instead of refilling the emptied queue.
        doneWriting();
        f_byteQueue.clear();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (f_exception != null)
        {
            throw f_exception;
        }
        // Guarded so the message string is only built when FINEST logging is on.
        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest("read(buf, " + off + ", " + len + ") called");
        }

        if (b == null)
        {
            throw new NullPointerException("byte[] parameter must not be null");
        }

        // A zero length returns 0 without touching the queue, so an empty request never waits for
        // the timeout.
        try
        {
            // this is the same semantics as InputStream
            return (len > 0 ? f_byteQueue.tryDequeue(b, off, len, f_timeoutMs) : len);
        }
        catch (InterruptedException e)
        {
            throw new IOException("Interrupted while trying to dequeue up to " + len + " bytes");
        }
        catch (TimeoutException e)
        {
            throw new IOException("read(byte[]," + off + ", " + len + ") timed out after " + f_timeoutMs
                    + " milliseconds");
        }
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        // A null array throws NullPointerException here from b.length, before the explicit null
        // check in the three-argument read.
        return read(b, 0, b.length);
    }

    @Override
    public synchronized void reset() throws IOException
    {
    }

    @Override
    public long skip(long n) throws IOException
    {
        // Skipping is refused outright, as mark is, so callers must read bytes to get past them.
        throw new UnsupportedOperationException();
    }

    public void doneWriting()
    {
        f_doneWriting = true;
        f_byteQueue.makeReadOnly();
    }

    public boolean isDoneWriting()
    {
        return f_doneWriting;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // The read methods never check this flag, so after doneWriting they still dequeue from the
        // queue.
        if (f_doneWriting)
        {
            throw new IOException("doneWriting() was called, writing is not allowed");
        }

        if (s_logger.isLoggable(Level.FINEST))
        {
            s_logger.finest("Writing " + len + " bytes from index " + off + " of a byte[] to the ReadableOutputStream");
        }
        f_byteQueue.enqueue(b, off, len);
    }

    public void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    public void write(int b) throws IOException
    {
        // The cast keeps only the low 8 bits, so write(0x1FF) enqueues the single byte 0xFF.
        byte[] oneByte = { (byte) b };
        write(oneByte, 0, 1);
    }
}

package com.renratro.android.util;

import java.util.LinkedList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a chunked byte buffer that a reader can grab bytes from and writes can enqueue
 * bytes into. Works as a unidirectional stream of bytes.
 *
 */
public class ByteQueue {
  private static final Logger s_logger = Logger.getLogger(ByteQueue.class.getName());
  
  /**
   * Every chunk, including the first, has exactly f_bufferChunk bytes; tryPeek's offset arithmetic
   * depends on this.
   */
  private static final int DEFAULT_BUFFER_CHUNK = 4096;

  /**
   * Private and safe synchronization object used to guard the members having to do with enqueueing
   */
  private final Object f_enqueueMonitor = new Object();
  
  /**
   * Private and safe synchronization object used to guard the members having to do with dequeueing
   */
  private final Object f_dequeueMonitor = new Object();
  
  /**
   * The static buffer-chunk size for all internal buffers
   */
  private final int f_bufferChunk;
  
  /**
   * The buffer we are enqueueing into (may change from time-to-time)
   */
  private volatile byte[] f_enqueueArray;
  
  /**
   * The index that we are next going to enqueue into
   */
  private int f_enqueuePos;
  
  /**
   * The number of bytes currently queued
   */
  private volatile int f_nQueued;
  
  /**
   * The buffer that we are reading from
   */
  private volatile byte[] f_dequeueArray;
  
  /**
   * The index that we are next going to dequeue from
   */
  private int f_dequeuePos;
  
  /**
   * The list of other full buffers that need to be dequeued from (if any exist)
   */
  private final LinkedList<byte[]> f_byteArrayList = new LinkedList<byte[]>();
  
  /**
   * Indicates whether the queue is read-only which is done when no more enqueues will happen
   */
  private boolean f_readOnly;
  
  /**
   * Default constructor
   */
  public ByteQueue() {
    this(DEFAULT_BUFFER_CHUNK);
  }
  
  /**
   * Constructor
   * @param bufferChunk the size of the buffer chunks the queue should be allocated in
   */
  public ByteQueue(int bufferChunk) {
    // Must be positive: peek divides by it, and enqueue can only make progress through chunks of
    // at least one byte.
    f_bufferChunk = bufferChunk;
    f_enqueueArray = new byte[ f_bufferChunk ];
    f_nQueued = 0;
    f_enqueuePos = 0;
    // One array serves both ends at first. The list holds only the chunks after the dequeue array,
    // oldest first.
    f_dequeueArray = f_enqueueArray;
    f_dequeuePos = 0;
    f_readOnly = false;
  }
  
  /**
   * Clears out the buffer
   */
  public void clear() {
    // Lock order is dequeue monitor, enqueue monitor, this, list. Every other method takes its
    // locks in this same relative order, which keeps clear from deadlocking with them. f_readOnly
    // is left unchanged.
    synchronized( f_dequeueMonitor ) {
      synchronized( f_enqueueMonitor ) {
        synchronized(this) {
          f_nQueued = 0;
          f_enqueueArray = new byte[f_bufferChunk];
          f_enqueuePos = 0;
          f_dequeueArray = f_enqueueArray;
          f_dequeuePos = 0;        
        }
        synchronized( f_byteArrayList ) {
          f_byteArrayList.clear();
        }
      }
    } 
  }
  
  /**
   * @return the number of bytes currently queued-up waiting inside this stream
   */
  public int size() {
    // Read without a lock; the value may be stale by the time the caller uses it.
    return f_nQueued;
  }
  
  /**
   * When this is called, no more bytes will be able to be queued-up.  Once the
   * remaining bytes are consumed, a reader or a peek of this object returns -1
   * instead of blocking.
   */
  public void makeReadOnly() {
    synchronized( f_enqueueMonitor ) {
      // Written before entering this, so a dequeuer that re-acquires this after the wake-up sees
      // the flag.
      f_readOnly = true;
      synchronized(this) {
        notifyAll(); //Wake up a dequeuer that could be blocking until their timeout expires
      }
    }
  } 
  
  /**
   * Enqueues bytes from the source byte array into the linked list of byte arrays
   * @param src the source byte array
   * @param off the offset from the beginning of the source array to begin enqueueing at
   * @param len the number of bytes to enqueue (assuming they exist and we have sufficient heap)
   */
  private void safeEnqueue( byte[] src, int off, int len) {
    // The caller holds f_enqueueMonitor. The count is raised only after the copy, so readers never
    // count bytes that are not there yet.
    System.arraycopy( src, off, f_enqueueArray, f_enqueuePos, len );
    f_enqueuePos += len;
    
    synchronized(this) {
      f_nQueued += len;

      notifyAll(); //Notify any waiting dequers
      if( s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest( "Enqueued "+len+" bytes from source["+off+"] into queue"+System.identityHashCode(f_enqueueArray)+"["+(f_enqueuePos-len)+"] making "+f_nQueued+" total queued" );
      }
    }
  }
  
  /**
   * Dequeues bytes into the destination byte array from the LinkedList of byte arrays
   * @param dst the destination byte array
   * @param off the offset from the beginning of the destination array to begin writing at
   * @param len the number of bytes to write to the destination array (assuming they exist and we have sufficient heap)
   */
  private void safeDequeue( byte[] dst, int off, int len) {
    // The caller holds f_dequeueMonitor; the count drops only after the bytes are copied out.
    System.arraycopy( f_dequeueArray, f_dequeuePos, dst, off, len );
    f_dequeuePos += len;
    synchronized(this) {
      f_nQueued -= len;
      if( s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest( "Dequeued "+len+" bytes from queue"+System.identityHashCode(f_dequeueArray)+"["+(f_dequeuePos-len)+"] into dest["+off+"] leaving "+f_nQueued+" total queued" );
      }
    }
  }
  
  /**
   * Writes bytes at the end of our queue.  Tries to write as many bytes as it can;
   * nothing is written if the queue is read-only.
   * @param src the array of bytes to write
   * @param off the component offset from which to begin enqueueing
   * @param len the number of bytes to try to write
   * @return the number of bytes actually written
   */
  public int enqueue( byte[] src, int off, int len ) {
    int remainingWrite = len;
    int srcIndex=off;
    int nWritten=0;
    
    //Make sure that the source array bounds don't screw things up
    if( src==null ) {
      // A null source writes nothing and returns 0.
      remainingWrite = 0;
    }
    else if( src.length < off+len ) {
      // Clamps to what src holds past off; for example length 10, off 4, len 10 writes 6.
      remainingWrite = src.length - off;
    }
    
    synchronized(f_enqueueMonitor) {
      if( !f_readOnly ) {
        //Write into as many buffer chunks as is necessary 
        while( remainingWrite>=(f_enqueueArray.length-f_enqueuePos) ) {
          // Because the loop test is >=, a write that exactly fills a chunk also starts a fresh
          // one, so the enqueue array is never left full. For example, with 4096-byte chunks, pos
          // 4000 and 96 bytes, the chunk fills and pos resets to 0 in a new chunk.
          int curWrite = (f_enqueueArray.length-f_enqueuePos);
          safeEnqueue( src, srcIndex, curWrite );
          remainingWrite -= curWrite;
          srcIndex += curWrite;
          nWritten += curWrite;

          //Since enqueuePos==enqueueArray.length now, we don't have any more room -- add another buffer to the list
          f_enqueueArray = new byte[f_bufferChunk];
          f_enqueuePos = 0;
          synchronized( f_byteArrayList ) {
            // Appended at the tail, so list order matches byte order and the last element is the
            // enqueue array.
            f_byteArrayList.add( f_enqueueArray );
          }
        }

        //Now we put some additional data at the end
        if( remainingWrite>0 ) { //Sucked up most of first array
          safeEnqueue( src, srcIndex, remainingWrite );
          nWritten += remainingWrite;
        } 
      }
      else {
        s_logger.fine( "Refusing to enqueue "+len+" bytes because queue is read-only" );
      }
    }   
    // Returns 0 when the queue is read-only or src is null.
    return nWritten;
  }
  
  /**
   * Enqueues a single byte at the back of the queue
   * @param b the byte to enqueue
   * @return <tt>true</tt> if the byte was enqueued, <tt>false</tt> otherwise
   */
  public boolean enqueue(byte b) {
    byte[] oneByte = {b};
    return enqueue( oneByte, 0, 1 )==1;
  }  
    
  /**
   * Copies as many bytes as would fit into the destination array (assuming they are available)
   * without removing them from the queue
   * @param queueOffset the offset within the queue to start peeking at
   * @param dst destination buffer
   * @param off the beginning component offset at which to place data in the array
   * @param len the number of components to attempt to read
   * @return the number of bytes actually read
   * @throws InterruptedException if interrupted while waiting for data
   */
  public int peek(  int queueOffset, byte[] dst, int off, int len) throws InterruptedException {
    try {
      // A timeout of 0 means no deadline, so the wait only ends on data, read-only or interrupt.
      return tryPeek(queueOffset, dst, off, len, 0);
    } catch (TimeoutException e) {
      //Should never happen since we have 0 timeout
      throw new InterruptedException("Waited until the end of time");
    }
  }
  
  /**
   * Copies as many bytes as would fit into the destination array (assuming they are available within some time)
   * without removing them from the queue
   * @param queueOffset the offset within the queue to start peeking at
   * @param dst destination buffer
   * @param off the beginning component offset at which to place data in the array
   * @param len the number of components to attempt to read
   * @param timeoutMs the number of milliseconds to wait until throwing a TimeoutException
   * @return the number of bytes actually read
   * @throws InterruptedException
   * @throws TimeoutException
   */
  public int tryPeek( int queueOffset, byte[] dst, int off, int len, long timeoutMs ) throws InterruptedException, TimeoutException {
    // queueOffset counts from the oldest unread byte. Bad arguments throw instead of returning 0.
    int nWritten = 0;
    
    //Our user better make sense or we give 'em an exception
    if( dst==null || off<0 || len<1 || queueOffset<0 || dst.length<off+len ) {
      throw new IllegalArgumentException();
    }
    // A timeoutMs of zero or less means wait without limit.
    long maxTime = Long.MAX_VALUE;
    if( timeoutMs>0 ) {
      maxTime = System.currentTimeMillis()+timeoutMs;
    }
    
    synchronized( f_dequeueMonitor ) {
      synchronized( this ) {
        //Synch with possible enqueuers
        while( f_nQueued-queueOffset < 1 ) {
          // Returns -1 only after read-only is set and nothing lies at queueOffset; otherwise it
          // waits.
          if( f_readOnly && (f_nQueued-queueOffset<=0) ) {
            return -1;
          }
          long timeLeft = maxTime - System.currentTimeMillis();
          
          if( timeLeft<=0 ) {
            throw new TimeoutException();
          }
          // Wakes on any enqueue, on makeReadOnly or spuriously; the loop rechecks both the count
          // and the time left.
          wait( timeLeft ); //Block until queue has bytes in it or we run out of original time
        }
      }
      //We have at least something in the queue, we leave the synch block
      

      int dstIndex =off;
      if( s_logger.isLoggable(Level.FINEST)) {
        s_logger.finest("User asked to peek at "+len+" bytes starting at index "+queueOffset+", dequeuePos="+f_dequeuePos+", nQueued="+f_nQueued);
      }
      // Holding f_dequeueMonitor keeps bytes from being removed. Enqueuers may still add bytes, so
      // the count can only grow during the copy.
      while( nWritten<len && f_nQueued-(queueOffset+nWritten) > 0 ) { //Read out of our available buffers
        int nAvailable = f_nQueued-(queueOffset+nWritten);
        int remainingDestSpace = len-nWritten;
        int remainingRead = Math.min( nAvailable, remainingDestSpace ); //Read in the min, buffer could be way too big yet or way too small
        // Offsets count from the start of the dequeue array, and list chunk k starts at
        // (k+1)*f_bufferChunk. For example, with chunk 4096, dequeuePos 4000 and offset 200,
        // dataOffset 4200 gives chunkIndex 0 and chunkOffset 104; an index of -1 means the dequeue
        // array itself.
        int dataOffset = f_dequeuePos+queueOffset+nWritten;
        //Which chunk for the offset do we start at, indicate -1 means the f_dequeueArray itself
        int chunkIndex = dataOffset/f_bufferChunk-1;
        int chunkOffset = dataOffset%f_bufferChunk;
        byte[] currentPeekChunk = f_dequeueArray;
        
        if( chunkIndex>=0 ) {
          synchronized( f_byteArrayList ) {
            currentPeekChunk = f_byteArrayList.get(chunkIndex);
          }
        }
        
        // The strict > means a read ending exactly at a chunk end never fetches a next chunk,
        // which may not exist.
        while( remainingRead>f_bufferChunk-chunkOffset ) {
          int curRead = f_bufferChunk-chunkOffset;
          if( s_logger.isLoggable(Level.FINEST)) {
            s_logger.finest("Peeking at queue"+System.identityHashCode(currentPeekChunk)+"["+chunkOffset+"] for all "+curRead+" remaining bytes");
          }
          // Peek at this chunk of data
          System.arraycopy( currentPeekChunk, chunkOffset, dst, dstIndex, curRead );
          nWritten += curRead;
          remainingRead -= curRead;
          dstIndex += curRead;
          chunkIndex++;
          synchronized( f_byteArrayList ) {
            currentPeekChunk = f_byteArrayList.get(chunkIndex); //The next buffer in the list
            chunkOffset = 0; // Later chunks are read from their beginning
          } //synchronized
        } //while
        //Now we will read what is left into the dest
        if( remainingRead>0 ) { 
          if( s_logger.isLoggable(Level.FINEST)) {
            s_logger.finest("Peeking at queue"+System.identityHashCode(currentPeekChunk)+"["+chunkOffset+"] for "+remainingRead+" bytes");
          }
          // Peek at this chunk of data
          System.arraycopy( currentPeekChunk, chunkOffset, dst, dstIndex, remainingRead );
          nWritten += remainingRead;
          dstIndex += remainingRead;
        }
      }
    }  //synchronize
    return nWritten;
  }
  
  /**
   * Peeks at a single byte of this stream without removing it
   * @param queueOffset the offset within the queue to peek at
   * @return the peeked byte from the queue
   * @throws InterruptedException
   */
  public int peek( int queueOffset ) throws InterruptedException {
    byte[] oneByte = new byte[1];
    return peek( queueOffset, oneByte, 0, 1 )==1 ? (oneByte[0] & 0xFF) : -1;
  }
  
  /**
   * Peeks at a single byte of this stream within the specified timeout without removing it
   * @param queueOffset the offset within the queue to peek at
   * @param timeoutMs the number of milliseconds to wait until returning
   * @return the peeked byte from the queue
   * @throws InterruptedException
   * @throws TimeoutException 
   */
  public int tryPeek( int queueOffset, long timeoutMs ) throws InterruptedException, TimeoutException {
    byte[] oneByte = new byte[1];
    return tryPeek( queueOffset, oneByte, 0, 1, timeoutMs )==1 ? (oneByte[0] & 0xFF) : -1;
  }
  
  /**
   * Reads as many bytes as would fit into the destination array (assuming they are available)
   * @param dst destination buffer
   * @param off the beginning component offset at which to place data in the array
   * @param len the number of components to attempt to read
   * @return the number of bytes actually read
   * @throws InterruptedException if interrupted while waiting for data
   */
  public int dequeue(  byte[] dst, int off, int len) throws InterruptedException {
    try {
      return tryDequeue(dst, off, len, 0);
    } catch (TimeoutException e) {
      //Should never happen since we have 0 timeout
      throw new InterruptedException("Waited until the end of time");
    }
  }
  
  /**
   * Reads as many bytes as would fit into the destination array (assuming they are available within some time)
   * @param dst destination buffer
   * @param off the beginning component offset at which to place data in the array
   * @param len the number of components to attempt to read
   * @param timeoutMs the number of milliseconds to wait until throwing a TimeoutException
   * @return the number of bytes actually read
   * @throws InterruptedException
   * @throws TimeoutException
   */
  public int tryDequeue( byte[] dst, int off, int len, long timeoutMs ) throws InterruptedException, TimeoutException {
    int nWritten = 0;
    
    //Our user better make sense or we give 'em an exception
    if( dst==null || off<0 || len<1 || dst.length<off+len ) {
      // Bad arguments throw instead of returning 0.
      throw new IllegalArgumentException();
    }
    long maxTime = Long.MAX_VALUE;
    if( timeoutMs>0 ) {
      maxTime = System.currentTimeMillis()+timeoutMs;
    }
    
    synchronized( f_dequeueMonitor ) {
      synchronized( this ) {
        //Synch with possible enqueuers
        while( f_nQueued<1 ) {
          // Returns -1 only when the queue is read-only and drained; an empty writable queue
          // blocks.
          if( f_readOnly && f_nQueued==0 ) {
            return -1;
          }
          long timeLeft = maxTime - System.currentTimeMillis();
          if( timeLeft<=0 ) {
            throw new TimeoutException();
          }
          
          wait( timeLeft ); //Block until queue has bytes in it or we run out of original time
        }
      }

      //We have at least something in the queue, we leave the synch block
      int dstIndex =off;
      // Takes what is queued and returns without waiting to fill len, so the result can be shorter
      // than len.
      while( nWritten<len && f_nQueued>0 ) { //Read out of our available buffers
        int nAvailable = f_nQueued;
        int remainingDestSpace = len-nWritten;
        int remainingRead = Math.min( nAvailable, remainingDestSpace ); //Read in the min, buffer could be way too big yet or way to small
        
        // The strict > can leave f_dequeuePos equal to the length; the next read then moves on. A
        // full array is never the enqueue array, so a next chunk exists.
        while( remainingRead>f_dequeueArray.length-f_dequeuePos ) {
          int curRead = f_dequeueArray.length-f_dequeuePos;
          safeDequeue( dst, dstIndex, curRead ); //First read to/including end of current dequeue array
          nWritten += curRead;
          remainingRead -= curRead;
          dstIndex += curRead;
          synchronized( f_byteArrayList ) {
            // The list head is the chunk that follows; enqueue appended it when this one filled.
            f_dequeueArray = f_byteArrayList.removeFirst(); // We've emptied the current dequeue array, move to the next
          }
          f_dequeuePos = 0; //And we are starting at it's beginning
        }
        //Now we will read what is left into the dest
        if( remainingRead>0 ) { 
          safeDequeue( dst, dstIndex, remainingRead );
          nWritten += remainingRead;
          dstIndex += remainingRead;
        }
      }
    }  //synchronize
    return nWritten;
  }
  
  /**
   * Reads a single byte out of this stream
   * @return a read byte from the queue
   * @throws InterruptedException
   */
  public int dequeue() throws InterruptedException {
    byte[] oneByte = new byte[1];
    return dequeue( oneByte, 0, 1 )==1 ? (oneByte[0] & 0xFF) : -1;
  }
  
  /**
   * Reads a single byte out of this stream within the specified timeout
   * @param timeoutMs the number of milliseconds to wait until returning
   * @return a read byte from the queue
   * @throws InterruptedException
   * @throws TimeoutException 
   */
  public int tryDequeue( long timeoutMs ) throws InterruptedException, TimeoutException {
    byte[] oneByte = new byte[1];
    return tryDequeue( oneByte, 0, 1, timeoutMs )==1 ? (oneByte[0] & 0xFF) : -1;
  }
  
} //class ByteQueue

/*
 * Stand-in for PersistentQueue by Gabor Cselle (com.gaborcselle.persistent), a small public-domain
 * library that no package registry serves. Only what the app calls is provided. PersistentQueue:
 * a first-in first-out queue of serializable elements kept in a file in the app's files directory
 * (Context.getFilesDir()), so that what is queued survives the process. Every change rewrites the
 * file.
 */
package com.gaborcselle.persistent;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A queue backed by a file. One instance is shared per file within a process, so elements added
 * through one reference are seen through every other.
 *
 * @param <E>
 *            the element type
 */
public class PersistentQueue<E extends Serializable>
{
	private static final Map<String, PersistentQueue<?>> s_queues = new HashMap<String, PersistentQueue<?>>();

	private final File f_file;
	private final LinkedList<E> f_elements;

	private PersistentQueue(File file, LinkedList<E> elements)
	{
		f_file = file;
		f_elements = elements;
	}

	/**
	 * Returns the queue kept in the named file of the app's files directory. The file is read the
	 * first time the queue is asked for in a process; a missing file gives an empty queue.
	 *
	 * @param context
	 *            any context of the app
	 * @param fileName
	 *            the file's name
	 * @return the same queue on every call for the same file
	 * @throws IOException
	 *             when the file can't be read
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Serializable> PersistentQueue<E> retrieveQueue(Context context, String fileName)
			throws IOException
	{
		File file = new File(context.getFilesDir(), fileName);
		synchronized (s_queues)
		{
			PersistentQueue<E> queue = (PersistentQueue<E>) s_queues.get(file.getAbsolutePath());
			if (queue == null)
			{
				queue = new PersistentQueue<E>(file, PersistentQueue.<E> read(file));
				s_queues.put(file.getAbsolutePath(), queue);
			}
			return queue;
		}
	}

	/**
	 * Adds an element at the tail and writes the queue.
	 */
	public synchronized void add(E element) throws IOException
	{
		f_elements.addLast(element);
		write();
	}

	/**
	 * Removes the head and writes the queue.
	 *
	 * @return the head that was removed
	 * @throws java.util.NoSuchElementException
	 *             when the queue is empty
	 */
	public synchronized E remove() throws IOException
	{
		E element = f_elements.removeFirst();
		write();
		return element;
	}

	/**
	 * @return the head, left in the queue, or <code>null</code> when the queue is empty
	 */
	public synchronized E peek()
	{
		return f_elements.peek();
	}

	public synchronized boolean isEmpty()
	{
		return f_elements.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static <E> LinkedList<E> read(File file) throws IOException
	{
		if (!file.exists())
		{
			return new LinkedList<E>();
		}
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try
		{
			return (LinkedList<E>) in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException("Unreadable queue file " + file, e);
		}
		finally
		{
			in.close();
		}
	}

	private void write() throws IOException
	{
		f_file.getParentFile().mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f_file));
		try
		{
			out.writeObject(f_elements);
		}
		finally
		{
			out.close();
		}
	}
}

/*
 * Keeps one shared registry that maps a Class key to a module object. Callers store a module under
 * a key with initializeModule and later fetch it by the same key with retrieveModule, and both
 * calls log at debug level.
 */
package com.renratro.android.common;

import java.util.Hashtable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ApplicationManager
{
	/**
	 * Created lazily by getInstance on first use, so every caller after that shares the same
	 * module table.
	 */
	private static ApplicationManager instance = null;
	private final Logger logger = LoggerFactory.getLogger(ApplicationManager.class);
	
	/**
	 * Hashtable throws NullPointerException for a null key or value, so a null module cannot be
	 * stored.
	 */
	private final Hashtable<Class<?>, Object> modules = new Hashtable<Class<?>, Object>();
	
	private ApplicationManager()
	{
		
	}
	
	/**
	 * Get the instance of this class.
	 */
	public static ApplicationManager getInstance()
	{
		if (instance == null)
		{
			instance = new ApplicationManager();
		}
		return instance;
	}
	
	/**
	 * Initialize a specific module.
	 */
	public <T> void initializeModule(Class<?> cls, T t)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Storing " + cls.getSimpleName() + " - " + t.toString());
		}
		
		// Storing under a key already present replaces the earlier module.
		modules.put(cls, t);
	}
	
	/**
	 * Retrieve a specific module.
	 */
	public <T> T retrieveModule(Class<?> cls)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Retrieving module for " + cls.getSimpleName());
		}
		// Returns null when nothing was stored under cls; the cast is unchecked, so a wrong type
		// fails only where the caller uses the result.
		return (T) modules.get(cls);
	}
}

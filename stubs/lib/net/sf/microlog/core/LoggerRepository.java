/*
 * Stand-in for microlog (net.sf.microlog), a logging library: the published microlog-logger-core
 * 2.3.2 lacks calls the code makes, so this replaces it whole.
 * Only what the app calls is provided. LoggerRepository: holds the client id the app sets
 * (its endpoint identifier, or a placeholder before it has one) so that whoever sends the
 * log can name the client.
 */
package net.sf.microlog.core;

/**
 * Process-wide logging settings, reached through {@link LoggerFactory#getLoggerRepository()}.
 */
public final class LoggerRepository
{
	private volatile String m_defaultClientId;

	LoggerRepository()
	{
	}

	/**
	 * Sets the id that identifies this client in logs sent off the device.
	 *
	 * @param clientId
	 *            the id; may be null
	 */
	public void setDefaultClientId(String clientId)
	{
		m_defaultClientId = clientId;
	}
}

/*
 * Loads a raw resource as an XML properties file and turns failure to find, parse or read it into
 * a ConfigurationException carrying the cause.
 */
package com.renratro.android.app.properties;

import android.content.Context;
import android.content.res.Resources;

import com.renratro.android.exception.ConfigurationException;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

public class PropertiesHelper {

	public static Properties loadConfigurationProperties(Context context, int configurationResourceID) throws ConfigurationException {
		Properties configurationProperties = new Properties();

		try {
			// loadFromXML closes the resource stream once it returns.
			configurationProperties.loadFromXML(context.getResources().openRawResource(configurationResourceID));
		} catch (InvalidPropertiesFormatException invalidPropertiesFormatException) {
			// InvalidPropertiesFormatException is a subtype of IOException, so this clause must
			// stay ahead of the IOException one.
			throw new ConfigurationException("Failed to load configuration file", invalidPropertiesFormatException);
		} catch (Resources.NotFoundException notFoundException) {
			throw new ConfigurationException("Failed to load configuration file", notFoundException);
		} catch (IOException ioException) {
			throw new ConfigurationException("Failed to load configuration file", ioException);
		}

		return configurationProperties;
	}

}

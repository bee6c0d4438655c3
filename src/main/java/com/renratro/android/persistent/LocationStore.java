package com.renratro.android.persistent;

import android.content.Context;

import com.renratro.android.dao.LocationDao;
import com.renratro.android.exception.LocationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Keeps location fixes as binary records appended to one private app file. They are read back all
 * at once and deleted all at once. Locking is per instance, so two LocationStore objects for the
 * same context do not exclude each other.
 */
public class LocationStore
{
    private static final Logger s_logger = LoggerFactory.getLogger(LocationStore.class);

    private final Context f_context;
    private static final String LOCATION_HISTORY_FILENAME = "location-history";

    /**
     * @param context
     *            An android application Context object
     */
    public LocationStore(Context context)
    {
        f_context = context;
    }

    /**
     * Returns true if one or more LocationDao objects exist in this data store
     * 
     * @return true if the location history file exists and is not empty
     */
    public boolean haveLocationData()
    {
        boolean haveLocationData = false;
        File file = f_context.getFileStreamPath(LOCATION_HISTORY_FILENAME);

        // A file that exists but is empty also counts as having no data.
        if (file.exists() && 0L < file.length())
        {
            haveLocationData = true;
        }

        return haveLocationData;
    }

    /**
     * Appends the LocationDao object to the data store.
     * 
     * @param location
     *            The LocationDao to save
     * @throws LocationException
     *             If an error occurs while opening or writing to the data store
     */
    public synchronized void saveLocation(LocationDao location) throws LocationException
    {
        FileOutputStream fos;

        // Open the file for writing/appending
        try
        {
            // MODE_APPEND creates the file if it is missing and otherwise appends. Records
            // accumulate until deleteAllLocations().
            fos = f_context.openFileOutput(LOCATION_HISTORY_FILENAME, Context.MODE_APPEND);
        }
        catch (FileNotFoundException e)
        {
            throw new LocationException("Failed to open: " + LOCATION_HISTORY_FILENAME, e);
        }

        if (null == fos)
        {
            throw new LocationException("FOS is null");
        }

        DataOutputStream dos = new DataOutputStream(fos);
        String provider = location.provider;
        double latitude = location.latitude;
        double longitude = location.longitude;
        float accuracy = location.accuracy;
        double altitude = location.altitude;
        // The stored time is the save time. Any timestamp already set on the LocationDao is
        // ignored here.
        long timeStamp = System.currentTimeMillis();

        s_logger.debug("Saving Location: [PROVIDER: " + provider + "]" + "[LAT: " + latitude + "][LONG: " + longitude
                + "][ACC: " + accuracy + "][ALT: " + altitude + "][Time: " + timeStamp + "]");

        // Write the properties of the Location
        try
        {
            // The field order must match the reads in retrieveAllLocations() exactly; the file
            // carries no format marker. Each record is a writeUTF string (2-byte length plus
            // bytes) followed by 8+8+4+8+8 = 36 bytes. For example, provider "gps" gives 2+3+36 =
            // 41 bytes. A null provider makes writeUTF throw NullPointerException, which is not
            // wrapped. A provider longer than 65535 encoded bytes throws UTFDataFormatException,
            // which surfaces as LocationException.
            dos.writeUTF(provider);
            dos.writeDouble(latitude);
            dos.writeDouble(longitude);
            dos.writeFloat(accuracy);
            dos.writeDouble(altitude);
            dos.writeLong(timeStamp);
            dos.flush();
        }
        catch (IOException e)
        {
            throw new LocationException("Failed to save location info", e);
        }
        finally
        {
            try
            {
                fos.close();
                dos.close();
            }
            catch (IOException e)
            {
                s_logger.warn("Failed to close outputstreams", e);
            }
        }
    }

    /**
     * Returns all the locations in the data store in a List of LocationDao
     * objects
     * 
     * @return A list of Location objects
     * @throws LocationException
     *             If an error occurs while opening or reading from the file
     */
    public synchronized List<LocationDao> retrieveAllLocations() throws LocationException
    {
        FileInputStream fis;
        // Existence is checked through the file list, so a missing file yields an empty list
        // rather than a LocationException.
        String[] fileList = f_context.fileList();

        boolean fileExists = false;

        // Verify that the file exists prior to attempting to retrieve any
        // locations
        for (String fileName : fileList)
        {
            if (fileName.equals(LOCATION_HISTORY_FILENAME))
            {
                fileExists = true;
                break;
            }
        }

        List<LocationDao> retVal = new ArrayList<LocationDao>();

        if (true == fileExists)
        {
            // Open the file and retrieve each location
            try
            {
                fis = f_context.openFileInput(LOCATION_HISTORY_FILENAME);
            }
            catch (FileNotFoundException e)
            {
                throw new LocationException("Failed to open: " + LOCATION_HISTORY_FILENAME, e);
            }

            DataInputStream dis = new DataInputStream(fis);

            try
            {
                while (true)
                {
                    // Read in the properties for this location
                    String provider;
                    double latitude;
                    double longitude;
                    float accuracy;
                    double altitude;
                    long timestamp;

                    try
                    {
                        // End of file is only expected at the start of a record
                        try
                        {
                            // End of file here marks a clean end of the records. EOFException is an
                            // IOException, so end of file inside any later field of a truncated record
                            // fails the whole call with LocationException, and no partial list is
                            // returned.
                            provider = dis.readUTF();
                        }
                        catch (EOFException eofe)
                        {
                            s_logger.debug("No more locations");
                            break;
                        }

                        latitude = dis.readDouble();
                        longitude = dis.readDouble();
                        accuracy = dis.readFloat();
                        altitude = dis.readDouble();
                        timestamp = dis.readLong();
                    }
                    catch (IOException e)
                    {
                        throw new LocationException("Failed to read location", e);
                    }

                    s_logger.debug("Retrieved Location: " + "[LAT: " + latitude + "]" + "[LONG: " + longitude + "]"
                            + "[ACC: " + accuracy + "]" + "[ALT: " + altitude + "]" + "[Time: " + timestamp + "]");

                    LocationDao location = new LocationDao();

                    location.provider = provider;
                    location.latitude = latitude;
                    location.longitude = longitude;
                    location.accuracy = accuracy;
                    location.altitude = altitude;
                    location.timestamp = timestamp;

                    retVal.add(location);
                }
            }
            finally
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                    s_logger.warn("Failed to close inputstream", e);
                }
            }
        }
        else
        {
            s_logger.info("File does not exist: " + LOCATION_HISTORY_FILENAME);
        }
        return retVal;
    }

    /**
     * Deletes all the locations in the data store. Call this after the
     * retrieveAllLocations() method
     */
    public synchronized void deleteAllLocations() throws LocationException
    {
        // A missing file is not treated as an error. Each call holds the lock only for itself, so
        // a location saved between retrieveAllLocations() and this call is deleted without ever
        // having been read.
        f_context.deleteFile(LOCATION_HISTORY_FILENAME);
    }
}

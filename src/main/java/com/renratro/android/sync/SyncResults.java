package com.renratro.android.sync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-type add and delete counts for client and server, plus totals, carried across processes as a
 * Parcelable.
 */
public class SyncResults implements Parcelable
{

    public int mAudioAddClient;
    public int mAudioAddServer;
    public int mAudioDeleteClient;
    public int mAudioDeleteServer;

    public int mImageAddClient;
    public int mImageAddServer;
    public int mImageDeleteClient;
    public int mImageDeleteServer;

    public int mVideoAddClient;
    public int mVideoAddServer;
    public int mVideoDeleteClient;
    public int mVideoDeleteServer;

    /**
     * Starting these at 0 changes nothing; int fields default to 0 anyway.
     */
    public int mContactCreateClient = 0;
    public int mContactUpdateClient = 0;
    public int mContactDeleteClient = 0;
    public int mContactCreateServer = 0;
    public int mContactUpdateServer = 0;
    public int mContactDeleteServer = 0;
    public int mTotalNumContacts = 0;

    public int mNumTotalImages;
    public int mNumTotalAudios;
    public int mNumTotalVideos;

    public static final Parcelable.Creator<SyncResults> CREATOR = new Parcelable.Creator<SyncResults>()
    {
        @Override
        public SyncResults createFromParcel(Parcel in)
        {
            return new SyncResults(in);
        }

        @Override
        public SyncResults[] newArray(int size)
        {
            return new SyncResults[size];
        }
    };

    public SyncResults()
    {
    }

    private SyncResults(Parcel in)
    {
        readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Parcels carry no field names. This order of 22 ints must match readFromParcel exactly,
        // or counts land in the wrong fields with no error.
        out.writeInt(mContactCreateServer);
        out.writeInt(mContactUpdateServer);
        out.writeInt(mContactDeleteServer);

        out.writeInt(mContactCreateClient);
        out.writeInt(mContactUpdateClient);
        out.writeInt(mContactDeleteClient);

        out.writeInt(mAudioAddClient);
        out.writeInt(mImageAddClient);
        out.writeInt(mVideoAddClient);
        out.writeInt(mAudioDeleteClient);
        out.writeInt(mImageDeleteClient);
        out.writeInt(mVideoDeleteClient);

        out.writeInt(mAudioAddServer);
        out.writeInt(mImageAddServer);
        out.writeInt(mVideoAddServer);
        out.writeInt(mAudioDeleteServer);
        out.writeInt(mImageDeleteServer);
        out.writeInt(mVideoDeleteServer);

        out.writeInt(mTotalNumContacts);
        out.writeInt(mNumTotalImages);
        out.writeInt(mNumTotalAudios);
        out.writeInt(mNumTotalVideos);
    }

    /**
     * Public so an existing instance can be refilled. It reads in the same order that
     * writeToParcel writes.
     */
    public void readFromParcel(Parcel in)
    {
        mContactCreateServer = in.readInt();
        mContactUpdateServer = in.readInt();
        mContactDeleteServer = in.readInt();

        mContactCreateClient = in.readInt();
        mContactUpdateClient = in.readInt();
        mContactDeleteClient = in.readInt();

        mAudioAddClient = in.readInt();
        mImageAddClient = in.readInt();
        mVideoAddClient = in.readInt();
        mAudioDeleteClient = in.readInt();
        mImageDeleteClient = in.readInt();
        mVideoDeleteClient = in.readInt();

        mAudioAddServer = in.readInt();
        mImageAddServer = in.readInt();
        mVideoAddServer = in.readInt();
        mAudioDeleteServer = in.readInt();
        mImageDeleteServer = in.readInt();
        mVideoDeleteServer = in.readInt();

        mTotalNumContacts = in.readInt();
        mNumTotalImages = in.readInt();
        mNumTotalAudios = in.readInt();
        mNumTotalVideos = in.readInt();
    }
}

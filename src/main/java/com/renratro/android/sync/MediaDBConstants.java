package com.renratro.android.sync;

import android.provider.MediaStore;

public interface MediaDBConstants {

    /** Constants for querying media DB */
    public static final String[] MEDIA_QUERY = { MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.MIME_TYPE, };

    // Column indexes into MEDIA_QUERY
    public static final int ID_COLUMN = 0;
    /**
     * These indexes are positions in MEDIA_QUERY, so reorder both together.
     */
    public static final int DISPLAY_NAME_COLUMN = 1;
    public static final int DATA_COLUMN = 2;
    public static final int MIMETYPE_COLUMN = 3;
}

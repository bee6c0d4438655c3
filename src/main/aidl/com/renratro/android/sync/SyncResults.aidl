package com.renratro.android.sync;

/** SyncResults.java implements Parcelable. */
parcelable SyncResults;

package com.renratro.android.mobilerecovery;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Permission name string under this package's namespace, used for C2D messaging.
         */
        public static final String C2D_MESSAGE="com.renratro.android.mobilerecovery.permission.C2D_MESSAGE";
    }
}

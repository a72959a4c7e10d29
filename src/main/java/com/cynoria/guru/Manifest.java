package com.cynoria.guru;

/**
 * Custom permission names as constants, each prefixed with the app package name.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive Google Maps data
         */
        public static final String MAPS_RECEIVE="com.cynoria.guru.permission.MAPS_RECEIVE";        
        /**
         * Permission to receive remote notifications from Google Play Services
         * */
        public static final String C2D_MESSAGE = "com.cynoria.guru.permission.C2D_MESSAGE";

    }
}

package com.melrafen;

public final class Manifest {
    public static final class permission {
        /**
         * A custom permission scoped to this package and used for JPush messages.
         */
        public static final String JPUSH_MESSAGE = "com.melrafen.permission.JPUSH_MESSAGE";
    }
}

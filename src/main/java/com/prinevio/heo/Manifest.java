/*
 * Declares a custom permission name as a string constant.
 */
package com.prinevio.heo;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.prinevio.heo.permission.JPUSH_MESSAGE";
    }
}

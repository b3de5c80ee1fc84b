/*
 * Holds one custom permission name as a compile-time string constant.
 */
package com.selvirel.carmayor;

public final class Manifest {
    public static final class permission {
        public static final String DEVICE_STATE = "com.ut.permission.DEVICE_STATE";
    }
}

/*
 * Holds this app's custom permission name as a compile-time string constant.
 */
package com.tellevan.ageofstrategy;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tellevan.ageofstrategy.permission.C2D_MESSAGE";
    }
}

/*
 * Exposes a single permission name string as a compile-time constant.
 */
package com.calranor.horsehaven.adventures;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calranor.horsehaven.adventures.permission.C2D_MESSAGE";
    }
}

/*
 * Holds one permission name string as a constant inside a nested class.
 */
package com.FenbeTia.FenbeTia_android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.FenbeTia.FenbeTia_android.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the name string of one custom permission.
 */
package com.solnelio.android.installer;

public final class Manifest {
    public static final class permission {
        public static final String PRIVATE_COMMANDS="com.solnelio.android.inputmethod.PRIVATE_COMMANDS";
    }
}

/*
 * Declares the personal media permission name as a string constant in a nested permission class.
 */
package com.samsung.android.allshare.service.mediashare;

public final class Manifest {
    public static final class permission {
        public static final String PERSONAL_MEDIA = "com.sec.android.permission.PERSONAL_MEDIA";
    }
}

/*
 * Stand-in for the licence library's AuthzManager. The licence server cannot be had here, so this
 * stand-in always refuses: isAuthz() never returns 0.
 */
package com.idata.authzlib;

import com.idata.authzlib.core.AuthzCore;

public class AuthzManager {
    /** The code returned for every device: not authorised. */
    public static final int NOT_AUTHORIZED = -1;

    public void initialize(String sn, String imei, String packageName, String versionName, int versionCode, AuthzCore core) {
    }

    public int isAuthz() {
        return NOT_AUTHORIZED;
    }
}

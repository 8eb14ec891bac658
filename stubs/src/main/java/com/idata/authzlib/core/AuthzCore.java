/*
 * Stand-in for the licence library's AuthzCore, the connection to the licence server; it only
 * holds the context it is given.
 */
package com.idata.authzlib.core;

import android.content.Context;

public class AuthzCore {
    public final Context context;

    public AuthzCore(Context context) {
        this.context = context;
    }
}

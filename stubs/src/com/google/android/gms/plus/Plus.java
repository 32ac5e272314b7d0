// Stand-in for Google+ in Play services (not served): the API that a GoogleApiClient is built with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api API = new Api("Plus.API");

    private Plus() {
    }
}

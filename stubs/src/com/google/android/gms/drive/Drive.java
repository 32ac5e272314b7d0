// Stand-in for Google Drive in Play services (not served): the API and the app-folder scope that
// saved games need, for building a GoogleApiClient.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}

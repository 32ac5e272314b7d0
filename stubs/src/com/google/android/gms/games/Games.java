// Stand-in for Google Play Games services (not served; the Play services app can't run here):
// its entry points, each kept in this process's memory.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Achievements Achievements = new Achievements();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();
    public static final Snapshots Snapshots = new Snapshots();
    public static final Players Players = new Players();

    private Games() {
    }

    public static final class Players {
        public String getCurrentPlayerId(GoogleApiClient client) {
            return client.getPlayerId();
        }
    }
}

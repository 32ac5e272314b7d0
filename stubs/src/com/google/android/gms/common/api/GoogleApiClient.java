// Stand-in for Google Play services' client (the Play services app can't run here): each client
// is one signed-in player of this process; connect and disconnect set its state.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class GoogleApiClient {
    private static final AtomicInteger players = new AtomicInteger();

    private final String playerId;
    private final String displayName;
    private volatile boolean connected;

    private GoogleApiClient() {
        int number = players.incrementAndGet();
        playerId = "player" + number;
        displayName = "Player " + number;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}

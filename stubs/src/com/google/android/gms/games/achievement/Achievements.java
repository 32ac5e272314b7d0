// Stand-in for Google Play Games services' achievements: the game's achievements are listed in
// stubs/data/games-achievements.txt and start revealed; their states are kept in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Achievements {
    private final Map<String, Integer> states = new LinkedHashMap<>();

    public Achievements() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Achievements.class.getResourceAsStream("/games-achievements.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    states.put(line.trim(), Achievement.STATE_REVEALED);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    public interface UpdateAchievementResult extends Result {
        String getAchievementId();
    }

    /**
     * The client is ignored and the Intent holds only this action, while Play Games services'
     * Intent opens its achievements screen.
     */
    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /**
     * forceReload is ignored: each load reads the in-memory states, with no cache to clear or
     * server to fetch from.
     */
    public PendingResult<LoadAchievementsResult> load(final GoogleApiClient client, boolean forceReload) {
        return new PendingResult<LoadAchievementsResult>(() -> {
            final Status status = new Status(client.isConnected() ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED);
            final List<Achievement> list = new ArrayList<>();
            if (status.isSuccess()) {
                synchronized (states) {
                    for (Map.Entry<String, Integer> entry : states.entrySet()) {
                        list.add(new Achievement(entry.getKey(), entry.getValue()));
                    }
                }
            }
            return new LoadAchievementsResult() {
                public AchievementBuffer getAchievements() {
                    return new AchievementBuffer(list);
                }

                public Status getStatus() {
                    return status;
                }
            };
        });
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(final GoogleApiClient client, final String id) {
        return new PendingResult<UpdateAchievementResult>(() -> {
            int code;
            synchronized (states) {
                if (!client.isConnected()) {
                    code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
                } else if (!states.containsKey(id)) {
                    code = GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
                } else {
                    states.put(id, Achievement.STATE_UNLOCKED);
                    code = GamesStatusCodes.STATUS_OK;
                }
            }
            final Status status = new Status(code);
            return new UpdateAchievementResult() {
                public String getAchievementId() {
                    return id;
                }

                public Status getStatus() {
                    return status;
                }
            };
        });
    }
}

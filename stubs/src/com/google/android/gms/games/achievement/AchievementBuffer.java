// Stand-in for Google Play Games services: the achievements of one load.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void close() {
        achievements = null;
    }
}

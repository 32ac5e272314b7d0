// Stand-in for Google Play Games services: what a room is created with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class RoomConfig {
    final RoomUpdateListener roomUpdateListener;
    final RoomStatusUpdateListener roomStatusUpdateListener;
    final RealTimeMessageReceivedListener messageReceivedListener;
    final Bundle autoMatchCriteria;
    final int variant;

    private RoomConfig(Builder builder) {
        roomUpdateListener = builder.roomUpdateListener;
        roomStatusUpdateListener = builder.roomStatusUpdateListener;
        messageReceivedListener = builder.messageReceivedListener;
        autoMatchCriteria = builder.autoMatchCriteria;
        variant = builder.variant;
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static final class Builder {
        private final RoomUpdateListener roomUpdateListener;
        private RoomStatusUpdateListener roomStatusUpdateListener;
        private RealTimeMessageReceivedListener messageReceivedListener;
        private Bundle autoMatchCriteria;
        private int variant = -1;

        private Builder(RoomUpdateListener listener) {
            roomUpdateListener = listener;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            messageReceivedListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            roomStatusUpdateListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        /**
         * Any int is stored here; Play Games services accepts only a positive variant or -1 and
         * throws IllegalArgumentException otherwise.
         */
        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}

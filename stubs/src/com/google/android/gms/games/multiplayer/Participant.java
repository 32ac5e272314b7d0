// Stand-in for Google Play Games services: one player in a room.
package com.google.android.gms.games.multiplayer;

public final class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;

    private final String participantId;
    private final String playerId;
    private final String displayName;
    private int status = STATUS_JOINED;

    public Participant(String participantId, String playerId, String displayName) {
        this.participantId = participantId;
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Play Games services offers no setter; here a change shows in every Room that holds this
     * object.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}

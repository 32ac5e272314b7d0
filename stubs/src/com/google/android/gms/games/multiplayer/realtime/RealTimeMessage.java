// Stand-in for Google Play Games services: a message from another participant of the room.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final String senderParticipantId;
    private final byte[] messageData;
    private final boolean reliable;

    public RealTimeMessage(String senderParticipantId, byte[] messageData, boolean reliable) {
        this.senderParticipantId = senderParticipantId;
        this.messageData = messageData.clone();
        this.reliable = reliable;
    }

    public String getSenderParticipantId() {
        return senderParticipantId;
    }

    public byte[] getMessageData() {
        return messageData;
    }

    public boolean isReliable() {
        return reliable;
    }
}

// Stand-in for Google Play Games services' real-time multiplayer: clients of this process that
// ask for the same player count and variant are matched into one room, and messages travel
// between them. Every callback comes on the main looper.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RealTimeMultiplayer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Match> matches = new ArrayList<>();
    private int nextRoom;
    private int nextParticipant;
    private int nextToken;

    private static final class Member {
        final GoogleApiClient client;
        final RoomConfig config;
        final Participant participant;

        Member(GoogleApiClient client, RoomConfig config, Participant participant) {
            this.client = client;
            this.config = config;
            this.participant = participant;
        }
    }

    private static final class Match {
        final String roomId;
        final int players;
        final int variant;
        final List<Member> members = new ArrayList<>();
        boolean full;

        Match(String roomId, int players, int variant) {
            this.roomId = roomId;
            this.players = players;
            this.variant = variant;
        }

        Room room() {
            ArrayList<Participant> participants = new ArrayList<>();
            for (Member m : members) {
                participants.add(m.participant);
            }
            return new Room(roomId, participants);
        }

        Member member(String playerId) {
            for (Member m : members) {
                if (m.client.getPlayerId().equals(playerId)) {
                    return m;
                }
            }
            return null;
        }
    }

    public synchronized void create(GoogleApiClient client, RoomConfig config) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        // Only the maximum counts: a maximum of 3 gives a room that connects once 4 clients join;
        // the minimum and the exclusive bit mask are ignored, though Play Games services matches
        // only players whose masks AND to 0.
        int players = config.autoMatchCriteria.getInt("max_automatch_players") + 1;
        Match match = null;
        for (Match m : matches) {
            if (!m.full && m.players == players && m.variant == config.variant && m.member(client.getPlayerId()) == null) {
                match = m;
                break;
            }
        }
        if (match == null) {
            match = new Match("room" + (++nextRoom), players, config.variant);
            matches.add(match);
        }
        match.members.add(new Member(client, config,
                new Participant("p_" + (++nextParticipant), client.getPlayerId(), client.getDisplayName())));
        final Room created = match.room();
        MAIN.post(() -> config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, created));
        if (match.members.size() == players) {
            match.full = true;
            final Room room = match.room();
            for (final Member m : match.members) {
                final List<String> others = new ArrayList<>();
                for (Member o : match.members) {
                    if (o != m) {
                        others.add(o.participant.getParticipantId());
                    }
                }
                // Only onRoomConnecting, onPeersConnected and onConnectedToRoom come, then
                // onRoomConnected; Play Games services also reports auto-matching, joined peers
                // and P2P connections.
                MAIN.post(() -> {
                    if (m.config.roomStatusUpdateListener != null) {
                        m.config.roomStatusUpdateListener.onRoomConnecting(room);
                        m.config.roomStatusUpdateListener.onPeersConnected(room, others);
                        m.config.roomStatusUpdateListener.onConnectedToRoom(room);
                    }
                    m.config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
                });
            }
        }
    }

    private Match match(String roomId) {
        for (Match m : matches) {
            if (m.roomId.equals(roomId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the message's token, or -1 when the room or the recipient is unknown.
     */
    public synchronized int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        Match match = match(roomId);
        Member sender = match == null ? null : match.member(client.getPlayerId());
        if (sender == null) {
            return -1;
        }
        for (final Member m : match.members) {
            if (m.participant.getParticipantId().equals(recipientParticipantId) && m.config.messageReceivedListener != null) {
                final RealTimeMessage message = new RealTimeMessage(sender.participant.getParticipantId(), messageData, false);
                // Delivery here never fails or reorders, though Play Games services may lose
                // unreliable messages or deliver them out of order.
                MAIN.post(() -> m.config.messageReceivedListener.onRealTimeMessageReceived(message));
                return ++nextToken;
            }
        }
        return -1;
    }

    public synchronized void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
        Match match = match(roomId);
        Member leaver = match == null ? null : match.member(client.getPlayerId());
        if (leaver != null) {
            match.members.remove(leaver);
            leaver.participant.setStatus(Participant.STATUS_LEFT);
            if (match.members.isEmpty()) {
                matches.remove(match);
            }
            final Room room = match.room();
            final List<String> left = Collections.singletonList(leaver.participant.getParticipantId());
            for (final Member m : match.members) {
                if (m.config.roomStatusUpdateListener != null) {
                    MAIN.post(() -> m.config.roomStatusUpdateListener.onPeerLeft(room, left));
                }
            }
        }
        MAIN.post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }
}

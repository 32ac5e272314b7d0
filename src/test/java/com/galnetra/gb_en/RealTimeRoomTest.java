/*
 * Tests real-time rooms with two boot activities acting as two players, each with its own room
 * object on its own API client. roomEvents drains the MTFPGooglePlayRTM events that Engine
 * collected and turns each one into its first integer and its second parameter. It then clears
 * Engine, so each check sees only the events since the previous one. The tests cover matching,
 * member lists, sending a message, leaving, and what the callbacks report when called with error
 * codes.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealTimeRoomTest {
    private BootActivity first;
    private BootActivity second;

    @Before
    public void start() {
        first = Robolectric.buildActivity(BootActivity.class).setup().get();
        second = Robolectric.buildActivity(BootActivity.class).setup().get();
        Engine.clear();
    }

    /** The room events since the last call, each as its parameters. */
    private static List<String> roomEvents() {
        // Idling first delivers any callbacks still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (MTFPEvent e : Engine.events("MTFPGooglePlayRTM")) {
            // The second parameter is a string for some events, such as 100, which carries a
            // player id. For all other events it is an integer.
            events.add(e.getParameterType(1) == MTFPEvent.TYPE_STRING
                    ? e.getIntegerParameter(0) + " " + e.getStringParameter(1)
                    : e.getIntegerParameter(0) + " " + e.getIntegerParameter(1));
        }
        Engine.clear();
        return events;
    }

    @Test
    public void twoPlayersAreMatchedTalkAndLeave() {
        MTFPGooglePlayRTM host = new MTFPGooglePlayRTM(first, first.getApiClient());
        MTFPGooglePlayRTM guest = new MTFPGooglePlayRTM(second, second.getApiClient());
        host.createRoom(2, 1, 0);
        // A room alone yields only event 2 with code 0.
        assertEquals(Arrays.asList("2 0"), roomEvents());
        guest.createRoom(2, 1, 0);
        // When the guest creates an identical room, the two are matched. The guest's event 2 is
        // followed by events 4 and 5 with code 0, once for each player.
        assertEquals(Arrays.asList("2 0", "4 0", "5 0", "4 0", "5 0"), roomEvents());

        assertNotEquals(host.getSelfPlayerId(), guest.getSelfPlayerId());
        assertEquals(1, host.getStartingMemberListNum());
        // Each side lists only the other player as a starting member, by both player id and gamer
        // id.
        assertEquals(guest.getSelfPlayerId(), host.getStartingMemberPlayerId(0));
        assertEquals(guest.getSelfGamerId(), host.getStartingMemberGamerId(0));
        assertEquals(host.getSelfPlayerId(), guest.getStartingMemberPlayerId(0));

        // Sending to the guest raises event 10, with the sender's id as parameter 1 and the bytes
        // as parameter 2.
        host.sendData(guest.getSelfPlayerId(), new byte[] { 9, 8 });
        shadowOf(Looper.getMainLooper()).idle();
        MTFPEvent message = Engine.events("MTFPGooglePlayRTM").get(0);
        assertEquals(10, message.getIntegerParameter(0));
        assertEquals(host.getSelfPlayerId(), message.getStringParameter(1));
        assertArrayEquals(new byte[] { 9, 8 }, (byte[]) message.getObjectParameter(2));
        Engine.clear();

        // The first leave returns 1. A second leave, with no room left, returns 0.
        assertEquals(1, host.leaveRoom());
        assertEquals(0, host.leaveRoom());
        assertEquals(Arrays.asList("100 " + host.getSelfPlayerId(), "5 -1", "3 0"), roomEvents());
    }

    @Test
    public void onlyMatchingRoomsJoinAndErrorsAreReported() {
        MTFPGooglePlayRTM host = new MTFPGooglePlayRTM(first, first.getApiClient());
        MTFPGooglePlayRTM other = new MTFPGooglePlayRTM(second, second.getApiClient());
        host.createRoom(2, 0, 0);
        // Rooms created with different second arguments stay apart, so each one gets only its own
        // creation event.
        other.createRoom(2, 3, 0);
        assertEquals(Arrays.asList("2 0", "2 0"), roomEvents());
        host.leaveRoom();
        other.leaveRoom();
        roomEvents();

        // A message from an unknown sender raises no event, as the next check sees only the
        // creation callback's event.
        host.onRealTimeMessageReceived(new RealTimeMessage("p_9", new byte[] { 1 }, true));
        // Callbacks called directly with a status pass that status on: 6 for creation and 2 for
        // connection.
        host.onRoomCreated(6, null);
        assertEquals(Arrays.asList("2 6"), roomEvents());
        host.onRoomConnected(2, null);
        assertEquals(Arrays.asList("5 2"), roomEvents());
        // After that connection error the host's client is disconnected. The next createRoom
        // therefore reports -1, while the other activity's client stays connected.
        assertFalse(first.getApiClient().isConnected());
        host.createRoom(2, 0, 0);
        assertEquals(Arrays.asList("2 -1"), roomEvents());
        assertTrue(second.getApiClient().isConnected());
    }
}

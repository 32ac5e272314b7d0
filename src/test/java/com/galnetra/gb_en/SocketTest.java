/*
 * Tests the socket client against a local GameServer that echoes named events. The client reports
 * connect, receive and disconnect to Engine from other threads, so await polls a condition up to
 * 500 times, 10 ms apart, and fails if it never holds. calls filters Engine's recorded calls down
 * to one name.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.Engine;

import io.socket.client.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SocketTest {

    @Before
    public void clearEngine() {
        Engine.clear();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<Engine.Call> calls(String name) {
        List<Engine.Call> calls = Engine.calls();
        calls.removeIf(call -> !call.name.equals(name));
        return calls;
    }

    @Test
    public void connectsSendsReceivesAndDisconnects() throws Exception {
        try (GameServer server = new GameServer().echo("chat", byte[].class)) {
            MTFPSocket socket = new MTFPSocket();
            // Emitting before any connection is refused.
            assertFalse(socket.emit("chat", new byte[] { 1 }));
            assertTrue(socket.connect(server.uri()));
            // isConnecting turns true just before onConnect reaches the engine.
            await(() -> !calls("onConnect").isEmpty());
            assertTrue(socket.isConnecting());
            assertEquals("onConnect", Engine.names().get(0));
            assertEquals(true, Engine.calls().get(0).args[0]);

            // Waits until a heartbeat has been sent and its reply has arrived, so the round-trip
            // time has been measured. That time must lie from 0 up to, but not including, 3000 ms.
            await(() -> ReflectionHelpers.<Long>getField(socket, "mHeartbeatSentTime") != 0
                    && !ReflectionHelpers.<Boolean>getField(socket, "mHeartbeatPending"));
            assertTrue(socket.getRoundTripTime() >= 0 && socket.getRoundTripTime() < 3000);

            // The code 0x81 comes back in onReceive as the signed byte -127.
            socket.registerEvent("chat", (byte) 0x81);
            assertTrue(socket.emit("chat", new byte[] { 5, 6, 7 }));
            await(() -> calls("onReceive").size() == 1);
            Engine.Call received = calls("onReceive").get(0);
            assertEquals(-127, received.args[0]);
            assertArrayEquals(new byte[] { 5, 6, 7 }, (byte[]) received.args[1]);
            // The third argument is the byte count, 3 for this payload.
            assertEquals(3, received.args[2]);

            socket.disconnect();
            assertFalse(socket.isConnecting());
            // A disconnect from the client side is expected to raise no onDisconnect. The 300 ms
            // sleep gives a late call time to show up.
            Thread.sleep(300);
            assertTrue(calls("onDisconnect").isEmpty());
        }
    }

    @Test
    public void jsonArraysArriveAsBytesAndALostServerIsReported() throws Exception {
        GameServer server = new GameServer().echo("scores", String.class);
        MTFPSocket socket = new MTFPSocket();
        socket.connect(server.uri());
        await(socket::isConnecting);
        socket.registerEvent("scores", (byte) 2);
        // The string is emitted straight through the inner socket as a JSON array. Each number
        // arrives cast to a byte, so 255 becomes -1 and 256 becomes 0.
        ReflectionHelpers.<Socket>getField(socket, "mSocket").emit("scores", "[1,255,256]");
        await(() -> calls("onReceive").size() == 1);
        assertArrayEquals(new byte[] { 1, -1, 0 }, (byte[]) calls("onReceive").get(0).args[1]);

        // Losing the server is reported as exactly one onDisconnect, and isConnecting turns false.
        server.close();
        await(() -> calls("onDisconnect").size() == 1);
        assertFalse(socket.isConnecting());
    }
}

/*
 * Robolectric tests for MTFPBluetooth against a started BootActivity and an enabled shadow
 * adapter. Listening, connecting and reading run on their own threads, so most checks use await to
 * wait for a given number of MTFPBluetoothEvent entries and then compare each event's integer
 * parameters. Peers are simulated by reaching private fields and methods by name and by feeding or
 * draining the shadow sockets' streams. In these tests the first parameter is the event kind and
 * the second a session slot. Kind 4 is an accepted peer, 5 a finished connect, 7 received data
 * with its length third, 6 a peer that ended its stream, 10 a drop while the adapter is off, 3 a
 * discovery report and 11 the adapter going off.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String SESSION = "6b7a6c1e-7c5b-4a57-9d35-2a6f3a9b0c11";
    private BootActivity activity;
    private BluetoothAdapter adapter;
    private MTFPBluetooth bluetooth;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        // The shadow adapter is marked enabled so init, start and listening work; the last test
        // turns it off to check the enable request.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bluetooth = new MTFPBluetooth(activity);
        // Cleared after setup so only Bluetooth events recorded by each test are counted.
        Engine.clear();
    }

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The Bluetooth events so far, each as its parameters. */
    private static List<List<Integer>> events() {
        List<List<Integer>> events = new ArrayList<>();
        for (MTFPEvent e : Engine.events("MTFPBluetoothEvent")) {
            List<Integer> values = new ArrayList<>();
            // Collecting the parameters into a list lets a whole event be compared at once, for
            // example against [7, 0, 3].
            for (int i = 0; i < e.getParameterNum(); i++) {
                values.add(e.getIntegerParameter(i));
            }
            events.add(values);
        }
        return events;
    }

    private static void await(int count) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, because events arrive from
        // background threads; the final assert fails on too few events and also on more than
        // expected.
        for (int i = 0; i < 500 && events().size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, events().size());
    }

    private BluetoothSocket peerConnects(BluetoothDevice peer) throws Exception {
        // Reaches the private listening thread and its server socket by field name;
        // deviceConnected hands the peer to the pending accept and returns the socket whose shadow
        // streams the test then feeds and drains.
        Object listener = ReflectionHelpers.getField(bluetooth, "listenThread");
        return shadowOf(ReflectionHelpers.<BluetoothServerSocket>getField(listener, "serverSocket")).deviceConnected(peer);
    }

    @Test
    public void sessionCarriesDataBothWaysUntilClosed() throws Exception {
        assertTrue(bluetooth.init());
        assertTrue(bluetooth.start());
        bluetooth.setLocalSessionId(SESSION);
        bluetooth.ensureBluetoothDiscoverable(4);
        assertEquals(MTFPJNI.REQUEST_ENABLE_DISCOVERABLE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // listen reports 1 when it starts listening; a second listen while one is running gives
        // -1, as the next test shows.
        assertEquals(1, bluetooth.listen());

        BluetoothSocket peer = peerConnects(device("00:11:22:33:44:55", "Friend"));
        // The accepted peer takes slot 0, reported as [4, 0], and its address can then be read by
        // slot.
        await(1);
        assertEquals(Arrays.asList(4, 0), events().get(0));
        assertEquals("00:11:22:33:44:55", bluetooth.getConnectAddress(0));

        // Bytes written by the peer reach the reading thread, which reports [7, 0, 3]: slot 0 with
        // three bytes waiting.
        shadowOf(peer).getInputStreamFeeder().write(new byte[] { 1, 2, 3 });
        await(2);
        assertEquals(Arrays.asList(7, 0, 3), events().get(1));
        ByteBuffer received = ByteBuffer.allocate(16);
        // JAVA_Recieve copies the waiting bytes into the buffer at its position and returns the
        // count, so the position afterwards marks how many arrived.
        assertEquals(3, bluetooth.JAVA_Recieve(0, received));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(received.array(), received.position()));

        // sendSessionData returns 0 on success, and the peer's sink reads the bytes back in the
        // order they were sent.
        assertEquals(0, bluetooth.sendSessionData(0, new byte[] { 9, 8 }));
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        assertEquals(9, sink.read());
        assertEquals(8, sink.read());

        // After close the slot is empty: its address is null and sending to it returns -1.
        assertTrue(bluetooth.close(0));
        assertNull(bluetooth.getConnectAddress(0));
        assertEquals(-1, bluetooth.sendSessionData(0, new byte[] { 1 }));
        bluetooth.CleanUp();
    }

    @Test
    public void peersPastTheLimitOrWhileLockedAreRefused() throws Exception {
        bluetooth.setLocalSessionId(SESSION);
        // With 2 passed here the second peer is refused, while the other tests pass 4 and hold two
        // sessions at once.
        bluetooth.ensureBluetoothDiscoverable(2);
        bluetooth.listen();
        // A second listen while the first is still running is refused with -1.
        assertEquals(-1, bluetooth.listen());
        peerConnects(device("00:00:00:00:00:01", "One"));
        await(1);
        peerConnects(device("00:00:00:00:00:02", "Two"));
        // A refused peer records no event, so there is nothing to await; a fixed sleep gives the
        // listening thread time to act before the count is checked.
        Thread.sleep(200);
        assertEquals(1, events().size());
        assertNull(bluetooth.getConnectAddress(1));

        bluetooth.close(0);
        // With the session locked a peer is refused even though slot 0 is free again after the
        // close.
        bluetooth.setSessionLock(true);
        peerConnects(device("00:00:00:00:00:03", "Three"));
        Thread.sleep(200);
        assertEquals(1, events().size());
        assertNull(bluetooth.getConnectAddress(0));

        // An accept that fails by itself is reported with no slot; the last socket is not taken again.
        bluetooth.setSessionLock(false);
        // Interrupting the private listening thread is how the test makes its pending accept fail.
        ReflectionHelpers.<Thread>getField(bluetooth, "listenThread").interrupt();
        await(2);
        assertEquals(Arrays.asList(4, -1), events().get(1));
        assertNull(bluetooth.getConnectAddress(0));
        bluetooth.CleanUp();
    }

    @Test
    public void peerThatEndsItsStreamLeavesTheOtherSessionWhichCleanUpCloses() throws Exception {
        // A bonded device is set so that connect can find its address after discovery.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("AA:AA:AA:AA:AA:01", "Console"))));
        bluetooth.setLocalSessionId(SESSION);
        bluetooth.ensureBluetoothDiscoverable(4);
        bluetooth.listen();
        BluetoothSocket accepted = peerConnects(device("00:00:00:00:00:02", "Two"));
        await(1);
        bluetooth.discoverBluetoothDevice();
        // connect returns 1 while the attempt runs in the background; discovery records one event,
        // so the connect result is the third, [5, 1], slot 1 because the accepted peer holds slot
        // 0.
        assertEquals(1, bluetooth.connect("AA:AA:AA:AA:AA:01"));
        await(3);
        assertEquals(Arrays.asList(5, 1), events().get(2));

        // Closing the feeder ends the peer's stream, so the read on slot 0 reports [6, 0] and
        // empties that slot, while slot 1 keeps its connection.
        shadowOf(accepted).getInputStreamFeeder().close();
        await(4);
        assertEquals(Arrays.asList(6, 0), events().get(3));
        assertNull(bluetooth.getConnectAddress(0));
        assertEquals("AA:AA:AA:AA:AA:01", bluetooth.getConnectAddress(1));

        // As on a device, closing the socket ends the read that waits on it.
        BluetoothSocket connected = ReflectionHelpers.callInstanceMethod(bluetooth, "getPeerSocket", ClassParameter.from(int.class, 1));
        // The helper waits, at most 500 rounds of 10 ms, until CleanUp has disconnected the
        // socket, and only then ends its stream, so the socket is closed first and the stream
        // ended after.
        Thread device = new Thread(() -> {
            try {
                for (int i = 0; i < 500 && connected.isConnected(); i++) {
                    Thread.sleep(10);
                }
                shadowOf(connected).getInputStreamFeeder().close();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        device.start();
        bluetooth.CleanUp();
        // Joining first ensures the helper has finished before the socket's state is checked.
        device.join();
        assertFalse(connected.isConnected());
    }

    @Test
    public void discoveryListsBondedThenNewDevicesAsRecords() {
        // The ô takes two bytes in UTF-8, so its name is longer in bytes than in characters and
        // readRecords only lines up if the length fields count bytes.
        BluetoothDevice bonded = device("AA:AA:AA:AA:AA:01", "Cônsole");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        bluetooth.discoverBluetoothDevice();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice nameless = device("BB:BB:BB:BB:BB:02", null);
        // This name runs past 48 characters, and its record keeps only the first 48.
        String longName = "A handheld with a name that is longer than forty-eight";
        BluetoothDevice named = device("CC:CC:CC:CC:CC:03", longName);
        // The nameless device comes twice and the bonded one again, yet only three records result,
        // so a device already listed by address is not added a second time.
        for (BluetoothDevice d : new BluetoothDevice[] { nameless, bonded, named, nameless }) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A name change for a new device after discovery has finished adds no record: the count
        // stays 3.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("DD:DD:DD:DD:DD:04", "Late")));
        shadowOf(Looper.getMainLooper()).idle();
        // Two discovery reports of kind 3 are recorded across the whole discovery.
        assertEquals(Arrays.asList(Arrays.asList(3), Arrays.asList(3)), events());
        assertEquals(3, bluetooth.getDeviceNum());

        // Records hold two fields per device, address then name, each a native-order int byte
        // length followed by that many UTF-8 bytes.
        ByteBuffer records = ByteBuffer.allocate(512);
        bluetooth.getDeviceInfo(records);
        records.flip().order(ByteOrder.nativeOrder());
        // The nameless device's record repeats its address in the name field.
        assertEquals(Arrays.asList("AA:AA:AA:AA:AA:01", "Cônsole", "BB:BB:BB:BB:BB:02", "BB:BB:BB:BB:BB:02",
                "CC:CC:CC:CC:CC:03", longName.substring(0, 48)), readRecords(records));
        // No bytes remain, so nothing follows the last record.
        assertFalse(records.hasRemaining());

        assertEquals(1, bluetooth.connect("AA:AA:AA:AA:AA:01"));
        // An address that discovery never listed gives -1 from connect.
        assertEquals(-1, bluetooth.connect("EE:EE:EE:EE:EE:05"));
    }

    private static List<String> readRecords(ByteBuffer records) {
        List<String> fields = new ArrayList<>();
        // Stops once fewer than four bytes remain, when no further length can be read.
        while (records.remaining() >= 4) {
            // The length comes first in the buffer's order, for example 17, and then that many
            // bytes, the 17 characters of AA:AA:AA:AA:AA:01.
            byte[] field = new byte[records.getInt()];
            records.get(field);
            fields.add(new String(field, StandardCharsets.UTF_8));
        }
        return fields;
    }

    @Test
    public void connectingReportsTheSlotAndTheAdapterStateIsFollowed() throws Exception {
        BluetoothDevice bonded = device("AA:AA:AA:AA:AA:01", "Console");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded)));
        bluetooth.setLocalSessionId(SESSION);
        bluetooth.discoverBluetoothDevice();
        // With no accepted peer the connect takes slot 0, reported as [5, 0] after the one
        // discovery event.
        assertEquals(1, bluetooth.connect("AA:AA:AA:AA:AA:01"));
        await(2);
        assertEquals(Arrays.asList(5, 0), events().get(1));

        // The peer sends its last bytes and goes: with the adapter off, the link drop is event 10.
        shadowOf(adapter).setEnabled(false);
        BluetoothSocket socket = ReflectionHelpers.callInstanceMethod(bluetooth, "getPeerSocket", ClassParameter.from(int.class, 0));
        // The peer's write runs on its own thread and is joined, so the bytes are in the stream
        // before await starts counting.
        Thread peer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(new byte[] { 4, 2 });
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        peer.start();
        peer.join();
        await(4);
        // The last bytes still arrive as [7, 0, 2] before the drop is reported, and the slot is
        // empty afterwards.
        assertEquals(Arrays.asList(7, 0, 2), events().get(2));
        assertEquals(Arrays.asList(10, 0), events().get(3));
        assertNull(bluetooth.getConnectAddress(0));

        // A state-change broadcast to STATE_OFF is reported as [11] once the main looper has run
        // the receiver.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(11), events().get(4));

        // With the adapter off, start returns false and asks the system to enable Bluetooth,
        // started for a result under REQUEST_ENABLE_BT.
        assertFalse(bluetooth.start());
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MTFPJNI.REQUEST_ENABLE_BT, enable.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
    }
}

/*
 * Tests the saved-game client over a boot activity's API client. It covers writing and reading
 * snapshots, a conflict between two clients, resolving it, a disconnected client, and the dialogs
 * the client shows. State is read through getters and, where none exist, through private fields by
 * reflection. The work is asynchronous, so each step idles the main looper before its results are
 * checked. The private dialog methods are reached by reflection through call(), with text passed
 * as ByteBuffers.
 */
package com.galnetra.gb_en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SaveGameTest {
    private BootActivity activity;
    private GoogleApiClient client;
    private MTFPSaveGameClient saves;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        client = activity.getApiClient();
        saves = new MTFPSaveGameClient(activity, client);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ByteBuffer text(String text) {
        // Text goes to the client as UTF-8 bytes wrapped in a ByteBuffer.
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(MTFPSaveGameClient saves, String field) {
        // The whole buffer is read from position 0 up to its capacity, ignoring its current
        // position and limit.
        ByteBuffer data = ReflectionHelpers.getField(saves, field);
        byte[] bytes = new byte[data.capacity()];
        data.position(0);
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    public void writtenGameIsReadBack() {
        // writeSavedGames returns true when the write starts. isWaiting turns true only after the
        // looper idles and the write completes, with success and status 0.
        assertTrue(saves.writeSavedGames(1, text("level=3")));
        assertFalse(saves.isWaiting());
        idle();
        assertTrue(saves.isWaiting());
        assertTrue(saves.isSuccess());
        assertEquals(0, saves.getStatusCode());

        assertTrue(saves.readSavedGames(1));
        idle();
        // Reading slot 1 fills mLocalData with the bytes written earlier.
        assertEquals("level=3", read(saves, "mLocalData"));

        saves.showSavedGamesUI();
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        // The saved-games UI is expected to be started for a result with request code 9009.
        assertEquals(9009, shown.requestCode);
    }

    @Test
    public void conflictingWritesAreReportedAndResolved() {
        MTFPSaveGameClient otherDevice = new MTFPSaveGameClient(activity, client);
        // This snapshot is opened before the writes, so committing it later creates a fresh
        // conflict.
        Snapshot stale = Games.Snapshots.open(client, "Snapshot-2", true).await().getSnapshot();
        saves.writeSavedGames(2, text("mine"));
        otherDevice.writeSavedGames(2, text("theirs"));
        // A read while the two writes are still queued is refused with status 1. Idling then lets
        // both writes finish.
        assertFalse(saves.readSavedGames(2));
        assertEquals(1, saves.getStatusCode());
        idle();

        saves.readSavedGames(2);
        idle();
        // The two writes to slot 2 conflict with status 4004. The other client's data is in
        // mLocalData and this client's data is in mServerData.
        assertEquals(4004, saves.getStatusCode());
        assertTrue(saves.isConflict());
        assertEquals("theirs", read(saves, "mLocalData"));
        assertEquals("mine", read(saves, "mServerData"));

        // A write that meets the conflict closes its progress dialog too.
        saves.writeSavedGames(2, text("again"));
        idle();
        assertEquals(4004, saves.getStatusCode());
        assertFalse(ReflectionHelpers.<ProgressDialog>getField(saves, "mProgressDialog").isShowing());

        // Another device saves again before this one resolves: the first attempt meets the newer
        // conflict and the second settles it.
        stale.getSnapshotContents().writeBytes("late".getBytes(StandardCharsets.UTF_8));
        // Committing the stale snapshot makes a newer conflict after the first one was reported.
        Games.Snapshots.commitAndClose(client, stale, SnapshotMetadataChange.EMPTY_CHANGE).await();
        // With the server version chosen, slot 2 should read back as mine after resolving.
        saves.setUseServerVersion(true);
        assertTrue(saves.resolveConflict(2, true));
        assertFalse(saves.isConflict());
        assertFalse(saves.isResolveConflictFailed());
        saves.readSavedGames(2);
        idle();
        assertEquals("mine", read(saves, "mLocalData"));

        // Once the client is disconnected, a write is refused at once with status 2.
        client.disconnect();
        assertFalse(saves.writeSavedGames(2, text("offline")));
        assertEquals(2, saves.getStatusCode());
    }

    private void call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // An array of ByteBuffer is declared as Object[] and every other argument as Object,
            // matching the parameter types the private methods are looked up by.
            params[i] = ClassParameter.from(args[i] instanceof ByteBuffer[] ? Object[].class : Object.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(saves, method, params);
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void dialogsKeepTheChoiceMadeWithTheirButtons() {
        call("showInfoDialog", text("Saved."), text("Cloud"), text("OK"));
        assertFalse(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedInfoDialog"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedInfoDialog"));
        call("showInfoDialog", text("Saved."), text("Cloud"), text("OK"));
        // Cancelling without pressing a button also marks the info dialog as dismissed.
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedInfoDialog"));

        call("showConfirmDialog", text("Overwrite?"), text("Cloud"), text("Yes"), text("No"));
        // The negative button dismisses the confirm dialog and records a false result.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedConfirmDialog"));
        assertFalse(ReflectionHelpers.<Boolean>getField(saves, "mConfirmedResult"));

        call("showSelectDialog", text("Slot"), text("OK"), new ByteBuffer[] { text("One"), text("Two") });
        AlertDialog select = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picking the second item and then pressing OK stores index 1.
        shadowOf(select).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(saves, "mSelectedNum"));
        assertTrue(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedSelectDialog"));

        call("showListViewDialog", text("Saves"), text("OK"), new ByteBuffer[] { text("One"), text("Two") },
                new ByteBuffer[] { text("Day 1"), text("Day 9") });
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView view = (ListView) shadowOf(list).getView();
        // The position clicked in the list view, 1 here, is stored once OK is pressed.
        view.performItemClick(view.getChildAt(1), 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, (int) ReflectionHelpers.<Integer>getField(saves, "mListViewSelectedNum"));
        assertTrue(ReflectionHelpers.<Boolean>getField(saves, "mIsDissmissedListViewDialog"));
    }
}

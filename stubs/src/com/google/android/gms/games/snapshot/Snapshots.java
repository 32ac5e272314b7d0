// Stand-in for Google Play Games services' saved games, kept in memory by name. A commit of a
// snapshot opened before the newest version makes a conflict that every open reports (4004) until
// it is resolved. Results come on the main looper; await() answers at once.
package com.google.android.gms.games.snapshot;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;

public final class Snapshots {
    private static final int MAX_DATA_SIZE = 3 * 1024 * 1024;

    private final Map<String, Saved> saved = new HashMap<>();
    private int nextConflict;

    private static final class Saved {
        int version;
        byte[] data = new byte[0];
        String conflictId;
        byte[] conflictData;
    }

    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    public int getMaxDataSize(GoogleApiClient client) {
        return MAX_DATA_SIZE;
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowCreate", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots);
    }

    public PendingResult<OpenSnapshotResult> open(final GoogleApiClient client, final String name, final boolean createIfNotFound) {
        return new PendingResult<OpenSnapshotResult>(() -> {
            synchronized (saved) {
                Saved s = saved.get(name);
                if (!client.isConnected()) {
                    return openResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
                }
                if (s == null && !createIfNotFound) {
                    return openResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
                }
                if (s == null) {
                    s = new Saved();
                    saved.put(name, s);
                }
                return current(name, s);
            }
        });
    }

    private static OpenSnapshotResult current(String name, Saved s) {
        Snapshot snapshot = new Snapshot(name, s.version, s.data);
        if (s.conflictId != null) {
            return openResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot,
                    new Snapshot(name, s.version, s.conflictData), s.conflictId);
        }
        return openResult(GamesStatusCodes.STATUS_OK, snapshot, null, null);
    }

    private static OpenSnapshotResult openResult(int code, final Snapshot snapshot, final Snapshot conflicting, final String conflictId) {
        final Status status = new Status(code);
        return new OpenSnapshotResult() {
            public Snapshot getSnapshot() {
                return snapshot;
            }

            public Snapshot getConflictingSnapshot() {
                return conflicting;
            }

            public String getConflictId() {
                return conflictId;
            }

            public Status getStatus() {
                return status;
            }
        };
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(final GoogleApiClient client, final Snapshot snapshot, SnapshotMetadataChange change) {
        return new PendingResult<CommitSnapshotResult>(() -> {
            int code = GamesStatusCodes.STATUS_OK;
            synchronized (saved) {
                Saved s = saved.get(snapshot.name);
                if (!client.isConnected()) {
                    code = GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
                } else if (snapshot.version != s.version || s.conflictId != null) {
                    // Someone saved since this copy was opened: keep it as the conflicting copy.
                    s.conflictId = "conflict" + (++nextConflict);
                    s.conflictData = snapshot.getSnapshotContents().data();
                } else {
                    s.data = snapshot.getSnapshotContents().data();
                    s.version++;
                }
            }
            final Status status = new Status(code);
            return new CommitSnapshotResult() {
                public Status getStatus() {
                    return status;
                }
            };
        });
    }

    /** Closes an opened copy without saving it; the store keeps nothing of it. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    /**
     * Settles the conflict with the given copy. A conflict id that a newer conflict replaced
     * reports that newer conflict (4004).
     */
    public PendingResult<OpenSnapshotResult> resolveConflict(final GoogleApiClient client, final String conflictId, final Snapshot snapshot) {
        return new PendingResult<OpenSnapshotResult>(() -> {
            synchronized (saved) {
                Saved s = saved.get(snapshot.name);
                if (!client.isConnected()) {
                    return openResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null, null, null);
                }
                if (s.conflictId == null || !s.conflictId.equals(conflictId)) {
                    return current(snapshot.name, s);
                }
                s.data = snapshot.getSnapshotContents().data();
                s.version++;
                s.conflictId = null;
                s.conflictData = null;
                return current(snapshot.name, s);
            }
        });
    }
}

// Stand-in for Google Play Games services: an opened saved game, at the version it was opened at.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final String name;
    final int version;
    private final SnapshotContents contents;

    Snapshot(String name, int version, byte[] data) {
        this.name = name;
        this.version = version;
        this.contents = new SnapshotContents(data);
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}

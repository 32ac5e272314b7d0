/*
 * Ties a timestamp and RequestOptions to Details and Origin in final fields. Details and Origin
 * are exposed through the Described interface, and the other two through plain getters as well as
 * the public fields.
 */
package app.snapshot;

public class Snapshot2 implements Described {

    public final Details details;
    public final Origin origin;
    public final long timestamp;
    public final RequestOptions options;

    // The two trailing int arguments are not stored.
    public Snapshot2(long timestamp, RequestOptions options, Details details, Origin origin,
                     int ignoredValue, int ignoredFlags) {
        this.timestamp = timestamp;
        this.options = options;
        this.details = details;
        this.origin = origin;
    }

    @Override
    public Details getDetails() {
        return details;
    }

    @Override
    public Origin getOrigin() {
        return origin;
    }

    public RequestOptions getOptions() {
        return options;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The comparison is strict, so equal times count as not older: a snapshot at 100 gives false
     * for isOlderThan(100) and true for isOlderThan(101).
     */
    public boolean isOlderThan(long timestamp) {
        return this.timestamp < timestamp;
    }

}

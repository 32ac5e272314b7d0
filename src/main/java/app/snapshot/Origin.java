package app.snapshot;

/**
 * Where a snapshot came from.
 */
public class Origin {
}

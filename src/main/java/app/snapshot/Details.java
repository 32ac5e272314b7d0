package app.snapshot;

/**
 * The details a snapshot was taken with.
 */
public class Details {
}

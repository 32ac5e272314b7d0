package app.http2;

/**
 * How a handler is to treat a received header block.
 */
public enum HeadersMode {
}

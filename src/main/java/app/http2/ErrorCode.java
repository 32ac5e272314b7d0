package app.http2;

/**
 * The error code of an HTTP/2 RST_STREAM or GOAWAY frame.
 */
public enum ErrorCode {
}

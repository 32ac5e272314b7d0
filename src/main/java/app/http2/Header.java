package app.http2;

/**
 * One entry of an HTTP/2 header block.
 */
public class Header {
}

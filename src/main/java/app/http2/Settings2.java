package app.http2;

/**
 * The values of an HTTP/2 SETTINGS frame.
 */
public class Settings2 {
}

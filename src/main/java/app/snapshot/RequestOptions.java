/*
 * Groups request parameters under one type. The five-argument constructor forwards to the full
 * one, passing null for headers and data and zero for the request id and redirect count.
 */
package app.snapshot;

public class RequestOptions {

    public RequestOptions(String method, String host, String path, String userAgent, boolean printRedirectLog) {
        this(method, host, path, userAgent, null, null, printRedirectLog, 0, 0);
    }

    // The arguments are accepted but not kept.
    public RequestOptions(String method, String host, String path, String userAgent,
                          String headers, String data, boolean printRedirectLog,
                          int requestId, int maxRedirectCount) {
    }

}

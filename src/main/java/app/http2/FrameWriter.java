/*
 * Declares the writing counterpart to FrameReader. It has methods to emit the preface, settings
 * and their acknowledgement, stream headers, data, push promises, window updates, pings, resets
 * and goaway frames, plus flush and a maxDataLength query.
 */
package app.http2;

import okio.BufferedSink;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface FrameWriter extends Closeable {

    public void connectionPreface() throws IOException;

    public void ackSettings(Settings2 peerSettings) throws IOException;

    public void settings(Settings2 settings) throws IOException;

    /**
     * goAway, rstStream and flush declare no IOException, so implementations cannot throw checked
     * I/O errors from them.
     */
    public void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData);

    public void synStream(boolean outFinished, boolean inFinished,
                          int streamId, int associatedStreamId, List<Header> headerBlock) throws IOException;

    public int maxDataLength();

    public void rstStream(int streamId, ErrorCode errorCode);

    public void flush();

    public void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders) throws IOException;

    public void windowUpdate(int streamId, long windowSizeIncrement) throws IOException;

    public void data(boolean outFinished, int streamId, BufferedSink source, int byteCount) throws IOException;

    public void ping(boolean ack, int payload1, int payload2) throws IOException;

}

/*
 * Declares a closeable reader for HTTP/2-style frames. readPreface is declared alongside
 * nextFrame, and nextFrame takes a Handler2 whose callbacks each receive the decoded fields of one
 * frame kind: data, headers, stream reset, settings, settings ack, ping, priority, push promise,
 * goaway and window update.
 */
package app.http2;

import okio.BufferedSource;
import okio.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface FrameReader extends Closeable {

    public void readPreface() throws IOException;

    public boolean nextFrame(Handler2 handler) throws IOException;

    public interface Handler2 {

        /**
         * The payload is not handed over as bytes; the handler gets the source and a length and
         * does the reading itself.
         */
        public void data(boolean inFinished, int streamId, BufferedSource source, int length) throws IOException;

        public void headers(boolean inFinished, boolean outFinished, int streamId, int associatedStreamId, List<Header> headerBlock, HeadersMode headersMode);

        public void rstStream(int streamId, ErrorCode errorCode);

        public void settings(boolean clearPrevious, Settings2 settings);

        /**
         * The ping payload is passed as two separate ints.
         */
        public void ping(boolean reply, int payload1, int payload2);

        public void settingsAck();
        
        public void priority(int streamId, int streamDependency, int weight, boolean exclusive);
        
        public void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders);
        
        public void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData);
        
        public void windowUpdate(int streamId, long windowSizeIncrement); 


    }

}

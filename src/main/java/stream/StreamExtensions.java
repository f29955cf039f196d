/*
 * Gives static access to okio's stream factories: buffer wraps a raw Sink or Source, while sink
 * and source adapt a socket, a file or an InputStream.
 */
package stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Static forwarders to okio.Okio that only delegate.
 */
public final class StreamExtensions {
    /**
     * Bytes written to the returned BufferedSink stay in its buffer until it is flushed, emitted
     * or closed.
     */
    public static final BufferedSink buffer(Sink sink) {
        return Okio.buffer(sink);
    }

    public static final BufferedSource buffer(Source source) {
        return Okio.buffer(source);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError assertionError) {
        return Okio.isAndroidGetsocknameError(assertionError);
    }

    public static final Sink sink(Socket socket) throws IOException {
        return Okio.sink(socket);
    }

    /**
     * Throws FileNotFoundException when the file cannot be opened for reading.
     */
    public static final Source source(File file) throws FileNotFoundException {
        return Okio.source(file);
    }

    public static final Source source(InputStream inputStream) {
        return Okio.source(inputStream);
    }

    public static final Source source(Socket socket) throws IOException {
        return Okio.source(socket);
    }
}

package stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Static forwarders to BufferedExtensions and IoExtensions that only delegate.
 */
public final class StreamExtensions {
    public static final BufferedSink buffer(Sink sink) {
        return BufferedExtensions.buffered(sink);
    }

    public static final BufferedSource buffer(Source source) {
        return BufferedExtensions.buffered(source);
    }

    public static final boolean isAssertionFailure(AssertionError assertionError) {
        return IoExtensions.isAssertionFailure(assertionError);
    }

    public static final Sink sink(Socket socket) throws IOException {
        return IoExtensions.sink(socket);
    }

    /**
     * Callers opening a File must handle FileNotFoundException, while the Socket overloads declare
     * IOException.
     */
    public static final Source source(File file) throws FileNotFoundException {
        return IoExtensions.source(file);
    }

    public static final Source source(InputStream inputStream) {
        return IoExtensions.source(inputStream);
    }

    public static final Source source(Socket socket) throws IOException {
        return IoExtensions.source(socket);
    }
}

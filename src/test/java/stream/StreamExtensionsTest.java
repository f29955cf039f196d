package stream;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import okio.BufferedSink;
import okio.BufferedSource;
import org.junit.Test;

public class StreamExtensionsTest {
  @Test
  public void bytesWrittenToOneSocketComeOutOfTheOther() throws Exception {
    // A backlog of 1 is enough because the client's connection queues before accept is called.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket accepted = server.accept()) {
      BufferedSink sink = StreamExtensions.buffer(StreamExtensions.sink(client));
      // Without flush the line stays in the sink's buffer and the read blocks.
      sink.writeUtf8("hello over loopback\n").flush();
      BufferedSource source = StreamExtensions.buffer(StreamExtensions.source(accepted));
      assertEquals("hello over loopback", source.readUtf8LineStrict());
    }
  }

  @Test(expected = FileNotFoundException.class)
  public void sourceOfAMissingFileThrows() throws Exception {
    // The directory does not exist, so opening the file fails at once.
    StreamExtensions.source(new File("target/no-such-dir/missing.bin"));
  }
}

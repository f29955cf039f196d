package video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the frames it is given into an H.264 MP4 file at outputPath. Set outputPath, width and
 * height, call start(), then addFrame() for each frame; set state to 2 before adding the last
 * one. When the last frame is written the file is closed and listener.onFinished() runs once on
 * the main thread.
 */
public class VideoWriter {
    public interface OnFinishedListener {
        void onFinished();
    }

    /** 2 marks the next frame added as the last one. */
    public static final int STATE_LAST_FRAME = 2;
    private static final String TAG = "VideoWriter";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 15;
    private static final long TIMEOUT_US = 10000L;
    /**
     * Each dequeue waits up to TIMEOUT_US, so a single buffer can block for about 500 x 10 ms = 5
     * s before giving up.
     */
    private static final int MAX_TRIES = 500;

    public String outputPath;
    public int width;
    public int height;
    /**
     * Read by addFrame on the caller's thread, so it has to be set before the last frame is added.
     */
    public volatile int state;
    public volatile OnFinishedListener listener;

    private final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private volatile Thread worker;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private int track = -1;
    private boolean muxerStarted;
    private long frameIndex;
    private int encodedWidth;
    private int encodedHeight;
    private volatile boolean released;
    private boolean finished;

    private static final class Frame {
        final int[] argb;
        final boolean last;

        Frame(int[] argb, boolean last) {
            this.argb = argb;
            this.last = last;
        }
    }

    /** Creates the encoder and the muxer and starts the worker thread. */
    public synchronized void start() {
        // Runs only once: a writer that has started or been released is never set up again.
        if (worker != null || released) {
            return;
        }
        // H.264 needs even sizes.
        encodedWidth = width & ~1;
        // Example: 721 x 1281 is encoded as 720 x 1280.
        encodedHeight = height & ~1;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, encodedWidth, encodedHeight);
            // Semi-planar YUV 420 is the NV12 layout that toNv12 produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // About 4 bits per pixel. Example: 720 x 1280 gives 3,686,400 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, encodedWidth * encodedHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Log.e(TAG, "Cannot start the encoder", e);
            // Frees whatever was created before the failure; worker stays null, so addFrame drops
            // frames.
            releaseCodec();
            return;
        }
        // worker is assigned only after the encoder and the muxer are both ready.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, "VideoWriter");
        worker.start();
    }

    /**
     * Queues a frame and returns at once; it is scaled to width x height if needed. Without a
     * running encoder the frames are dropped, and the last one still ends the recording.
     */
    public void addFrame(Bitmap frame) {
        // Read before anything else, so the flag counts as it was when this frame arrived.
        boolean last = state == STATE_LAST_FRAME;
        if (released) {
            return;
        }
        if (worker == null || frame == null || frame.isRecycled()) {
            // Without a worker nobody drains the queue, so the listener is called here to end the
            // flow.
            if (last && worker == null) {
                notifyFinished();
            } else if (last) {
                // A null or recycled last frame still queues a pixel-less end marker, so the file
                // gets closed.
                frames.add(new Frame(null, true));
            }
            return;
        }
        Bitmap scaled = frame;
        if (frame.getWidth() != encodedWidth || frame.getHeight() != encodedHeight) {
            scaled = Bitmap.createScaledBitmap(frame, encodedWidth, encodedHeight, true);
        }
        // Pixels are copied on the caller's thread, so the caller can reuse or recycle its bitmap
        // once this returns.
        int[] argb = new int[encodedWidth * encodedHeight];
        scaled.getPixels(argb, 0, encodedWidth, 0, 0, encodedWidth, encodedHeight);
        if (scaled != frame) {
            // Only the scaled copy is recycled, never the caller's bitmap.
            scaled.recycle();
        }
        frames.add(new Frame(argb, last));
    }

    /** Stops the worker and frees the encoder and the muxer. Safe to call more than once. */
    public void release() {
        Thread thread;
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            // The interrupt happens outside the lock, so the worker can still enter releaseCodec
            // while finishing.
            thread = worker;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits up to 1 s; after that the codec is freed even if the worker has not
                // stopped.
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
        releaseCodec();
    }

    private void encodeLoop() {
        try {
            while (!released) {
                // Blocks until a frame arrives; release() ends the wait with an interrupt.
                Frame frame = frames.take();
                if (frame.argb != null) {
                    byte[] yuv = toNv12(frame.argb, encodedWidth, encodedHeight);
                    // Timestamps are in microseconds at 15 fps. Example: frame 15 is stamped
                    // 1,000,000 (1 s).
                    queueInput(yuv, frameIndex++ * 1000000L / FRAME_RATE, 0);
                    drain(false);
                }
                if (frame.last) {
                    // An empty buffer carries the end-of-stream flag, stamped one frame after the
                    // last frame.
                    queueInput(new byte[0], frameIndex * 1000000L / FRAME_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    drain(true);
                    releaseCodec();
                    notifyFinished();
                    return;
                }
            }
        } catch (InterruptedException e) {
            // release() stops the worker.
        } catch (Exception e) {
            // The capture flow waits for the callback, so it comes even when encoding fails.
            Log.e(TAG, "Encoding failed", e);
            releaseCodec();
            notifyFinished();
        }
    }

    private void queueInput(byte[] data, long presentationUs, int flags) throws InterruptedException {
        // Gives up after MAX_TRIES by throwing, which encodeLoop turns into the finished callback.
        for (int tries = 0; tries < MAX_TRIES && !released; tries++) {
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer buffer = encoder.getInputBuffer(index);
                buffer.clear();
                int size = Math.min(data.length, buffer.remaining());
                buffer.put(data, 0, size);
                encoder.queueInputBuffer(index, 0, size, presentationUs, flags);
                return;
            }
            // Output is drained while waiting, because a full output side can keep input buffers
            // from coming back.
            drain(false);
        }
        throw new IllegalStateException("No encoder input buffer");
    }

    private void drain(boolean endOfStream) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < MAX_TRIES && !released; tries++) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Mid-stream it returns at once so the next frame can be fed; at the end it keeps
                // polling until end of stream.
                if (!endOfStream) {
                    return;
                }
                Thread.sleep(1);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format-change event carries the codec config that addTrack needs.
                startMuxer();
            } else if (index >= 0) {
                ByteBuffer buffer = encoder.getOutputBuffer(index);
                // Codec config buffers are not written as samples; the muxer takes that data from
                // the output format.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (info.size > 0 && !config && buffer != null) {
                    // Starts the muxer here too in case data comes before any format-change event.
                    startMuxer();
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    muxer.writeSampleData(track, buffer, info);
                }
                // Every dequeued buffer is handed back, written or not, or the encoder runs out of
                // output buffers.
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void startMuxer() {
        // MediaMuxer accepts addTrack only before start, so the track is added once.
        if (!muxerStarted) {
            track = muxer.addTrack(encoder.getOutputFormat());
            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * release() and the worker can both call this; the null checks turn the second call into a
     * no-op.
     */
    private synchronized void releaseCodec() {
        if (encoder != null) {
            try {
                // A failing stop is ignored so that release always runs.
                encoder.stop();
            } catch (Exception ignored) {
            }
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            try {
                // MediaMuxer.stop throws unless start was called.
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot close the video", e);
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
        }
    }

    private void notifyFinished() {
        synchronized (this) {
            // The callback fires at most once, and never after release().
            if (finished || released) {
                return;
            }
            finished = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one set after the finish is still
                // called.
                OnFinishedListener current = listener;
                if (current != null) {
                    current.onFinished();
                }
            }
        });
    }

    /** ARGB to NV12: the Y plane, then interleaved U and V at half resolution. */
    private static byte[] toNv12(int[] argb, int width, int height) {
        // One Y byte per pixel plus a half-size UV plane. Example: 4 x 2 gives 8 + 4 = 12 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int color = argb[row * width + col];
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                // Limited-range BT.601. Example: white gives ((220 x 255 + 128) >> 8) + 16 = 235.
                yuv[row * width + col] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block gets one U/V pair, taken from its top-left pixel.
                if ((row & 1) == 0 && (col & 1) == 0) {
                    yuv[uvIndex++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    // U comes before V; swapping the pair gives NV21 and tints the colours.
                    yuv[uvIndex++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}

package app.face.capture;

import video.VideoWriter;

/**
 * Feeds every buffered preview frame to the video writer, marking the last one with STATE_LAST_FRAME.
 */
public class SubmitFramesTask implements Runnable {
    public final Face3DCaptureFragment fragment;

    public SubmitFramesTask(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        for (int i = 0; i < fragment.frameBuffer.size(); i++) {
            if (i == fragment.frameBuffer.size() - 1) {
                fragment.videoWriter.state = VideoWriter.STATE_LAST_FRAME;
            }
            fragment.videoWriter.addFrame(fragment.frameBuffer.get(i));
        }
    }
}

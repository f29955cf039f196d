package app.face.capture;

/**
 * Feeds every buffered preview frame to the video writer, marking the last one with state 2.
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
                fragment.videoWriter.state = 2;
            }
            fragment.videoWriter.addFrame(fragment.frameBuffer.get(i));
        }
    }
}

package app.face.capture;

import video.VideoWriter;

/**
 * Closes the camera and processes the captured images once the video writer reports completion.
 */
public class VideoFinishedListener implements VideoWriter.OnFinishedListener {

    public final Face3DCaptureFragment fragment;

    public VideoFinishedListener(Face3DCaptureFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onFinished() {
        // This is the same order as FinishCaptureTask: close the camera once writing has ended,
        // then process the images.
        fragment.closeCamera();
        fragment.processCapturedImages();
    }
}

package app.face.capture;

/**
 * Takes a picture with the fragment's camera and hands it to a {@link PictureSaver}.
 */
public class TakePictureTask implements Runnable {

    public final FaceCaptureFragment fragment;

    public TakePictureTask(FaceCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.camera.takePicture(null, null, new PictureSaver(fragment));
    }
}

/*
 * Holds settings for the native face session: a time limit of 10 and a per-face frame limit of 5
 * by default, with GPU use fixed off.
 */
package ai.icenter.face3d.native_lib;

public class Face3DConfig {
    private final boolean useGpu = false;
    public int timeLimit = 10;
    public int framesPerFaceLimit = 5;

    public Face3DConfig() {

    }
    public Face3DConfig(int timeLimit) {
        this.timeLimit = timeLimit;
    }
    public Face3DConfig(int timeLimit, int framesPerFaceLimit) {
        this.timeLimit = timeLimit;
        this.framesPerFaceLimit = framesPerFaceLimit;
    }
}

package video;

/**
 * The writer the face capture fragments create; configured through VideoWriter's fields.
 */
public class VideoWriterBuilder extends VideoWriter {
}

/*
 * Declares a single callback, playRecording, that receives the path of audio to play.
 */
package recording;

public interface RecordingListener {
    void playRecording(String audioPath);
}

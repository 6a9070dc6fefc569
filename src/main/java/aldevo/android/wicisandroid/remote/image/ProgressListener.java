/*
 * Callbacks an upload reports: start, completion, and parts done out of total parts.
 */
package aldevo.android.wicisandroid.remote.image;

public interface ProgressListener {

    void onStarted(ImageUploader uploader);
    void onComplete(ImageUploader uploader);
    void onPartProgress(ImageUploader uploader, int partsDone, int totalParts);
}

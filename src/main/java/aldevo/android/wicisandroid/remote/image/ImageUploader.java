/*
 * Contract for a chunked image upload advanced one step per poll, with progress and error counts.
 */
package aldevo.android.wicisandroid.remote.image;

import java.io.File;

public interface ImageUploader {
    int getPollCount();

    File getImageFile();

    void poll();

    void cancel();

    int getTotalParts();

    int getCurrentPart();

    int getErrorCount();

    void setChunkSize(int chunkSize);
}

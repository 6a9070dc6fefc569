/*
 * Keeps a queue of image uploads and runs them one at a time on its own background thread, always
 * calling poll() on the uploader at the head of the queue. The queue and the paused flag are
 * shared between callers and the worker thread and are guarded by one reentrant lock, whose
 * condition wakes the worker when an upload is added. The absolute paths of queued files are saved
 * to preferences as a JSON array after every change, and onCreate re-queues them, so unfinished
 * uploads are picked up again. A finished upload leaves the queue through the wrapping listener,
 * and the next queued file then becomes the head.
 */
package aldevo.android.wicisandroid.remote.image;

import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Singleton;

import roboguice.service.RoboService;

import trikita.log.Log;

import aldevo.android.wicisandroid.AldevoApplication;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.remote.AldevoConnectionV5;
import aldevo.android.wicisandroid.util.MyPreferences;

@Singleton
public class ImageUploaders extends RoboService implements Runnable {

    /**
     * The thread runs this object's run(); it is started in the constructor, so the worker loop is
     * already running before onCreate restores anything.
     */
    private final Thread uploaderThread = new Thread(this);
    private final Gson gson;
    private final RemotePortProvider remotePortProvider;
    /**
     * Defaults to 10 KiB (10 * 1024 = 10240); each newImageUploader call overwrites it, and
     * restored uploads reuse whatever value was set last.
     */
    private int chunkSize = 10 * 1024;
    /**
     * Index 0 is the upload being worked on; always read or changed while holding lock.
     */
    private List<ImageUploader> uploads = new ArrayList<>();
    private final AldevoConnectionV5 connection;
    /**
     * Awaited by the worker when the queue is empty and signalled by newImageUploader after it
     * appends.
     */
    private final Condition condition;
    private ReentrantLock lock = new ReentrantLock();
    /**
     * While true the worker sleeps in 500 ms steps instead of polling; an upload already inside
     * poll() is not stopped.
     */
    private boolean paused = false;

    @Inject
    public ImageUploaders(AldevoConnectionV5 connectionV5, RemotePortProvider remotePortProvider, Gson gson) {
        this.gson = gson;
        this.remotePortProvider = remotePortProvider;
        connection = connectionV5;
        uploaderThread.setName("ImageUploader");
        uploaderThread.start();
        condition = lock.newCondition();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Restoring here re-queues files left from an earlier run, each with a listener that
        // ignores events.
        restoreUploads();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the uploader with the guid from the connection's current token result, wraps the
     * listener, appends it, persists the queue and wakes the worker; the returned object is the
     * same one held in the queue.
     */
    public ImageUploader newImageUploader(File file, ProgressListener listener, int chunkSize) {
        this.chunkSize = chunkSize;
        ImageUploaderImpl ret = new ImageUploaderImpl(gson, remotePortProvider, file, connection.getTokenResult().getGuid(), chunkSize);
        // The wrapper is what removes the upload from the queue and persists the change when it
        // reports completion.
        listener = newWrappingListener(listener);
        ret.setListener(listener);

        try {
            lock.lock();
            uploads.add(ret);
            // storeUploads iterates the shared list, so it is called while the lock is still held.
            storeUploads();
            condition.signalAll();
        } finally {
            lock.unlock();
        }

        return ret;
    }

    public void deleteAll() {
        try {
            lock.lock();
            // Iterates over a copy because delete() removes from the list; the lock is reentrant,
            // so delete() can take it again here.
            for (ImageUploader uploader : new ArrayList<>(uploads)) {
                delete(uploader);
            }
        } finally {
            lock.unlock();
        }
    }

    public void delete(ImageUploader uploader) {
        // Cancelled before the lock is taken, so the uploader is cancelled even while the worker
        // holds the lock.
        uploader.cancel();

        try {
            lock.lock();
            uploads.remove(uploader);
            uploaderThread.interrupt(); // interrupt the currently active uploader
            storeUploads();
        } finally {
            lock.unlock();
        }
    }

    public List<ImageUploader> getUploads() {
        try {
            lock.lock();
            // Returns a snapshot; later additions or removals do not show up in the returned list.
            return new ArrayList<>(uploads);
        } finally {
            lock.unlock();
        }
    }

    public void pause() {
        try {
            lock.lock();
            paused = true;
        } finally {
            lock.unlock();
        }
    }

    public void resume() {
        try {
            lock.lock();
            paused = false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        // Never exits; any Throwable from poll() is logged and the same head uploader is polled
        // again on the next pass.
        while (true) {
            if (paused) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                // May block until an upload is queued; null comes back if the wait is interrupted,
                // and the loop just tries again.
                ImageUploader uploader = getCurrentUploader();
                if (uploader != null) {
                    uploader.poll();
                }
            } catch (Throwable e) {
                Log.e("Failed to upload chunk", e);
            }
        }
    }

    /**
     * Returns the head without removing it; when the queue is empty it waits on the condition,
     * then calls itself to check again, because the list can be empty again by the time the lock
     * is reacquired.
     */
    private ImageUploader getCurrentUploader() {
        ImageUploader uploader = null;

        lock.lock();
        try {
            if (uploads.isEmpty()) {
                condition.await();
                uploader = getCurrentUploader();
            } else {
                uploader = uploads.get(0);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }


        return uploader;
    }

    /**
     * Only runs when nothing is queued. A missing or blank preference is read as "[]"; a stored
     * value of ["/a.jpg","/b.jpg"] re-queues two uploads in that order, and each newImageUploader
     * call writes the same list back.
     */
    private void restoreUploads() {
        if (uploads.isEmpty()) {
            String filesStr = MyPreferences.getPref(AldevoApplication.getContext(), "image_uploads_in_progress");
            if (filesStr == null || filesStr.trim().isEmpty()) {
                filesStr = "[]";
            }
            List<String> files = gson.fromJson(filesStr, new TypeToken<List<String>>() {
            }.getType());
            for (String file : files) {
                newImageUploader(new File(file), nopListener(), chunkSize);
            }
        }
    }

    /**
     * Used for restored uploads, which have no caller waiting for progress.
     */
    private ProgressListener nopListener() {
        return new ProgressListener() {
            @Override
            public void onStarted(ImageUploader uploader) {

            }

            @Override
            public void onComplete(ImageUploader uploader) {

            }

            @Override
            public void onPartProgress(ImageUploader uploader, int partsDone, int totalParts) {

            }
        };
    }

    /**
     * Caller must hold lock. Writes the queued absolute paths in queue order, e.g. two files give
     * ["/x/a.jpg","/x/b.jpg"] and an empty queue gives "[]".
     */
    private void storeUploads() {
        List<String> fileNames = new ArrayList<>();
        for (ImageUploader uploader : uploads) {
            fileNames.add(uploader.getImageFile().getAbsolutePath());
        }

        String filesAsJsonArrayStr = gson.toJson(fileNames);

        MyPreferences.setPref(AldevoApplication.getContext(), "image_uploads_in_progress", filesAsJsonArrayStr);
    }

    /**
     * Each callback prints to stdout and then forwards to the given listener.
     */
    private ProgressListener newWrappingListener(ProgressListener listener) {
        return new ProgressListener() {
            @Override
            public void onStarted(ImageUploader uploader) {
                System.out.println(uploader + "->started");
                listener.onStarted(uploader);
            }

            @Override
            public void onComplete(ImageUploader uploader) {
                System.out.println(uploader + "->complete");

                // The queue is shared with other threads, so removal and saving happen under the
                // lock before the caller's onComplete runs.
                lock.lock();
                try {
                    uploads.remove(uploader);
                    storeUploads();
                } finally {
                    lock.unlock();
                }

                listener.onComplete(uploader);
            }

            @Override
            public void onPartProgress(ImageUploader uploader, int partsDone, int totalParts) {
                System.out.println(uploader + "->progress " + partsDone + " / " + totalParts);
                listener.onPartProgress(uploader, partsDone, totalParts);
            }
        };
    }

}

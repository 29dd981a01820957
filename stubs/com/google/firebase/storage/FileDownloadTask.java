// Stand-in for Firebase Storage's FileDownloadTask: copies the local file on a worker thread.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    /**
     * Holds only the bytes transferred; Firebase's snapshot also reports the total byte count.
     */
    public class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }
    }

    FileDownloadTask(final File source, final File destination) {
        StorageReference.WORKER.execute(() -> {
            if (isCanceled()) return;
            if (source == null) {
                fail(new FileNotFoundException("firebase.storage.dir is not set"));
                return;
            }
            long done = 0;
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[65536];
                for (int n; !isCanceled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress(new TaskSnapshot(done));
                }
            } catch (IOException e) {
                fail(e);
                return;
            }
            finish(new TaskSnapshot(done));
        });
    }
}

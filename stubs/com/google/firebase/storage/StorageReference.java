// Stand-in for Firebase Storage's StorageReference: a path under the local storage folder.
package com.google.firebase.storage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StorageReference {
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        // Joins paths as given, without Firebase's slash normalization.
        return new StorageReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    public FileDownloadTask getFile(File destination) {
        String dir = System.getProperty("firebase.storage.dir");
        return new FileDownloadTask(dir == null ? null : new File(dir, path), destination);
    }
}

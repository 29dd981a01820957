// Stand-in for Firebase Storage: gs://<bucket>/<path> is <path> under the folder named by system property "firebase.storage.dir".
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Not a gs:// URL: " + url);
        // Drops the bucket; Firebase keeps it in the reference.
        int slash = url.indexOf('/', 5);
        return new StorageReference(slash < 0 ? "" : url.substring(slash + 1));
    }
}

// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the local tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null, null, null, 0);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Package-private here; Firebase's child is public.
     */
    DatabaseReference child(String childPath) {
        return new DatabaseReference(path + "/" + childPath);
    }
}

// Stand-in for Firebase Realtime Database: an in-memory JSON tree from the file named by system property "firebase.database.file" (unset/missing: empty).
package com.google.firebase.database;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Map<String, Object> root = new TreeMap<>(Query::compareKeys);
    DatabaseError loadError;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("firebase.database.file");
            if (file != null && new File(file).isFile()) {
                try (Scanner in = new Scanner(new File(file), "UTF-8")) {
                    instance.root.putAll(tree(new JSONObject(in.useDelimiter("\\A").next())));
                } catch (Exception e) {
                    instance.loadError = new DatabaseError("Cannot read " + file + ": " + e);
                }
            }
        }
        return instance;
    }

    /** JSON to the tree: objects and arrays become key-sorted maps, integers Long; nulls are left out. */
    private static Map<String, Object> tree(Object json) {
        Map<String, Object> map = new TreeMap<>(Query::compareKeys);
        if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) put(map, String.valueOf(i), ((JSONArray) json).opt(i));
        } else {
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(map, key, ((JSONObject) json).opt(key));
            }
        }
        return map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value instanceof JSONObject || value instanceof JSONArray) value = tree(value);
        else if (value instanceof Integer || value instanceof Long) value = ((Number) value).longValue();
        if (value != null && value != JSONObject.NULL) map.put(key, value);
    }

    /**
     * The path is not checked here; Firebase throws on characters such as '.', '#', '$', '[' or
     * ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * Does nothing here; Firebase turns on disk caching and throws if called after the instance is
     * in use.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }
}

// Stand-in for Firebase Realtime Database: one in-memory JSON tree with value listeners, no server.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final JsonObject root = new JsonObject();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized JsonElement get(String path) {
        JsonElement node = root;
        for (String key : keys(path)) {
            if (!node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    /** Stores value (null removes the node) and notifies the listeners at path, above it and below it. */
    synchronized void set(String path, JsonElement value) {
        String[] keys = keys(path);
        JsonObject parent = root;
        for (int i = 0; i < keys.length - 1; i++) {
            JsonElement child = parent.get(keys[i]);
            if (child == null || !child.isJsonObject()) {
                child = new JsonObject();
                parent.add(keys[i], child);
            }
            parent = child.getAsJsonObject();
        }
        if (keys.length == 0) {
            for (String key : new ArrayList<>(root.keySet())) {
                root.remove(key);
            }
            if (value != null && value.isJsonObject()) {
                for (String key : value.getAsJsonObject().keySet()) {
                    root.add(key, value.getAsJsonObject().get(key));
                }
            }
        } else if (value == null || value.isJsonNull()) {
            // Removing the last child leaves its parent here as an empty object, and an empty
            // object given as a value is kept too, unlike Firebase, which stores no empty nodes
            // and reads both as absent.
            parent.remove(keys[keys.length - 1]);
        } else {
            parent.add(keys[keys.length - 1], value);
        }
        for (Map.Entry<String, ValueEventListener> entry : listeners) {
            String at = entry.getKey();
            if (at.isEmpty() || path.isEmpty() || (at + "/").startsWith(path + "/") || (path + "/").startsWith(at + "/")) {
                deliver(at, entry.getValue());
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.add(new AbstractMap.SimpleEntry<>(path, listener));
        deliver(path, listener);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        listeners.remove(new AbstractMap.SimpleEntry<>(path, listener));
    }

    /** Like the real client, listeners are called on the main thread, with the value as it is now. */
    private void deliver(String path, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(get(path));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isListening(path, listener)) {
                listener.onDataChange(snapshot);
            }
        });
    }

    private synchronized boolean isListening(String path, ValueEventListener listener) {
        return listeners.contains(new AbstractMap.SimpleEntry<>(path, listener));
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }
}

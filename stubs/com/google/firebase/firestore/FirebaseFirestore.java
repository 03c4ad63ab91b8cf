// Stand-in for Cloud Firestore, which can't be had here: a small working in-memory database, one
// per process, holding documents as field maps by path. Answers come through play-services-tasks.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Collection path to its documents, each kept in document-id order. */
    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Query.Listener> listeners = new ArrayList<>();
    /** Writes made while the network is off: stored at once, acknowledged when it comes back on. */
    private final List<TaskCompletionSource<Void>> unacknowledged = new ArrayList<>();
    private boolean networkEnabled = true;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The local database stays usable without a network; writes wait for it to acknowledge them. */
    public synchronized Task<Void> disableNetwork() {
        networkEnabled = false;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> enableNetwork() {
        networkEnabled = true;
        for (TaskCompletionSource<Void> write : unacknowledged) {
            write.setResult(null);
        }
        unacknowledged.clear();
        return Tasks.forResult(null);
    }

    /** The task of a write just stored: done now, or once the network is enabled again. */
    synchronized Task<Void> acknowledgement() {
        if (networkEnabled) {
            return Tasks.forResult(null);
        }
        TaskCompletionSource<Void> write = new TaskCompletionSource<>();
        unacknowledged.add(write);
        return write.getTask();
    }

    synchronized TreeMap<String, Map<String, Object>> documents(String collectionPath) {
        TreeMap<String, Map<String, Object>> documents = collections.get(collectionPath);
        if (documents == null) {
            documents = new TreeMap<>();
            collections.put(collectionPath, documents);
        }
        return documents;
    }

    synchronized Map<String, Object> read(String collectionPath, String id) {
        Map<String, Object> data = documents(collectionPath).get(id);
        return data == null ? null : Values.copy(data);
    }

    /** Stores data (null deletes) and tells the listeners of that collection what changed. */
    synchronized void write(String collectionPath, String id, Map<String, Object> data) {
        Map<String, Object> before = documents(collectionPath).get(id);
        if (data == null) {
            documents(collectionPath).remove(id);
        } else {
            documents(collectionPath).put(id, data);
        }
        if (data == null ? before == null : data.equals(before)) {
            return;
        }
        for (Query.Listener listener : new ArrayList<>(listeners)) {
            if (listener.query.collectionPath.equals(collectionPath)) {
                listener.changed(id, before, data);
            }
        }
    }

    synchronized void addListener(Query.Listener listener) {
        listeners.add(listener);
    }

    synchronized void removeListener(Query.Listener listener) {
        listeners.remove(listener);
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for Firebase Cloud Firestore (com.google.firebase:firebase-firestore, not served here):
// a small working replacement that keeps documents in memory for the life of the process and
// tells snapshot listeners of every change. Only the members the app calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents by path ("users/u1/logs/TrackLog_24_01_05.plist"), in path order. */
    final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    final HashMap<String, List<EventListener<QuerySnapshot>>> listeners = new HashMap<>();
    final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** Stores (data) or removes (null) a document and tells the listeners of its collection. */
    synchronized void write(String path, Map<String, Object> data) {
        boolean existed = documents.containsKey(path);
        if (data != null) documents.put(path, new HashMap<>(data));
        else if (existed) documents.remove(path);
        else return;
        DocumentChange.Type type = data == null ? DocumentChange.Type.REMOVED
                : existed ? DocumentChange.Type.MODIFIED : DocumentChange.Type.ADDED;
        String collection = path.substring(0, path.lastIndexOf('/'));
        List<DocumentChange> changes = new ArrayList<>();
        changes.add(new DocumentChange(type, new QueryDocumentSnapshot(path, data)));
        List<EventListener<QuerySnapshot>> list = listeners.get(collection);
        if (list != null)
            for (EventListener<QuerySnapshot> listener : new ArrayList<>(list))
                deliver(listener, new QuerySnapshot(changes));
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data != null ? new HashMap<>(data) : null;
    }

    /** The documents directly in a collection, as "added" changes. */
    synchronized List<DocumentChange> contents(String collection) {
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(collection + "/") && path.indexOf('/', collection.length() + 1) < 0)
                changes.add(new DocumentChange(DocumentChange.Type.ADDED,
                        new QueryDocumentSnapshot(path, new HashMap<>(entry.getValue()))));
        }
        return changes;
    }

    /** Snapshots reach listeners on the main thread, as the real client delivers them. */
    void deliver(EventListener<QuerySnapshot> listener, QuerySnapshot snapshot) {
        handler.post(() -> {
            synchronized (this) {
                for (List<EventListener<QuerySnapshot>> list : listeners.values())
                    if (list.contains(listener)) {
                        listener.onEvent(snapshot, null);
                        return;
                    }
            }
        });
    }
}

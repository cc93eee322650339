// Stand-in for Firebase Cloud Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference {
    final FirebaseFirestore firestore;
    final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path + "/" + id);
    }

    /** The first snapshot holds every document of the collection; later ones hold the changes. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        // One object per registration: once removed, it hears nothing more, not even its first
        // snapshot, while a later registration of the same listener does.
        EventListener<QuerySnapshot> registration = listener::onEvent;
        synchronized (firestore) {
            firestore.listeners.computeIfAbsent(path, k -> new ArrayList<>()).add(registration);
            firestore.deliver(registration, new QuerySnapshot(firestore.contents(path)));
        }
        return () -> {
            synchronized (firestore) {
                firestore.listeners.get(path).remove(registration);
            }
        };
    }
}

// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid needs a configured Firebase
// project and Google's servers): a random id made once per process. Only the members the app
// calls.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public String getId() {
        return id;
    }
}

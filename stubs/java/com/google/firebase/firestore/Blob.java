// Stand-in for Firebase Cloud Firestore's Blob (see FirebaseFirestore): bytes stored in a field.
package com.google.firebase.firestore;

public class Blob {
    private final byte[] bytes;

    private Blob(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public static Blob fromBytes(byte[] bytes) {
        return new Blob(bytes);
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}

// Part of the in-memory Firestore stand-in (see FirebaseFirestore): one document as it was read.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    Object get(String field) {
        return data == null ? null : data.get(field);
    }

    /** The document as an object of type, by Firestore's mapping; null when it does not exist. */
    public <T> T toObject(Class<T> type) {
        return data == null ? null : Values.toObject(data, type);
    }
}

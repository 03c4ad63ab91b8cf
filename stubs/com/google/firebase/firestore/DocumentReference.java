// Part of the in-memory Firestore stand-in (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.read(collectionPath, id)));
    }

    /** Replaces the document with the fields of data, a map or an object. */
    public Task<Void> set(Object data) {
        firestore.write(collectionPath, id, Values.fields(data));
        return firestore.acknowledgement();
    }

    /** With SetOptions.merge(), merges the fields of data into the document, creating it. */
    public Task<Void> set(Object data, SetOptions options) {
        Map<String, Object> fields = Values.fields(data);
        Map<String, Object> old = firestore.read(collectionPath, id);
        if (old != null) {
            Values.merge(old, fields);
            fields = old;
        }
        firestore.write(collectionPath, id, fields);
        return firestore.acknowledgement();
    }

    public Task<Void> delete() {
        firestore.write(collectionPath, id, null);
        return firestore.acknowledgement();
    }
}

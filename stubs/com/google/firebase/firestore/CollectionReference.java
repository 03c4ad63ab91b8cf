// Part of the in-memory Firestore stand-in (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    /** As in Firestore, an empty id names no document and is refused. */
    public DocumentReference document(String documentPath) {
        if (documentPath.isEmpty()) {
            throw new IllegalArgumentException("Invalid document reference: empty document id in " + collectionPath);
        }
        return new DocumentReference(firestore, collectionPath, documentPath);
    }
}

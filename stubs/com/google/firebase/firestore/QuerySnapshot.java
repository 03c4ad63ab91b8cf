// Part of the in-memory Firestore stand-in (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/**
 * Lacks size, isEmpty and getDocuments, which Firestore's QuerySnapshot offers.
 */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}

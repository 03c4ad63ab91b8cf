// Part of the in-memory Firestore stand-in (see FirebaseFirestore): the documents of one
// collection, filtered and sorted.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private String orderField;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    private Query copy() {
        Query query = new Query(firestore, collectionPath);
        query.filterFields.addAll(filterFields);
        query.filterValues.addAll(filterValues);
        query.orderField = orderField;
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Query query = copy();
        // The field name is a single top-level key here, while Firestore reads dots in it as a
        // path into nested maps.
        query.filterFields.add(field);
        query.filterValues.add(Values.normalize(value));
        return query;
    }

    /** Sorts by field, ascending; documents without that field are left out, as in Firestore. */
    public Query orderBy(String field) {
        Query query = copy();
        query.orderField = field;
        return query;
    }

    public Task<QuerySnapshot> get() {
        // The task is already complete here, whereas Firestore's get() completes later, after
        // reading the server or the cache.
        return Tasks.forResult(new QuerySnapshot(matching(), new ArrayList<>()));
    }

    /**
     * Delivers every matching document as ADDED, then each later write to the collection, on the
     * main thread until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> eventListener) {
        final Listener listener = new Listener(this, eventListener);
        List<QueryDocumentSnapshot> documents = matching();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        firestore.addListener(listener);
        listener.deliver(new QuerySnapshot(documents, changes));
        return new ListenerRegistration() {
            @Override
            public void remove() {
                listener.removed = true;
                firestore.removeListener(listener);
            }
        };
    }

    boolean matches(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        for (int i = 0; i < filterFields.size(); i++) {
            if (!data.containsKey(filterFields.get(i))
                    || Values.compare(data.get(filterFields.get(i)), filterValues.get(i)) != 0) {
                return false;
            }
        }
        // A field stored as null also drops the document here, while Firestore keeps it and sorts
        // null first.
        return orderField == null || data.get(orderField) != null;
    }

    List<QueryDocumentSnapshot> matching() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents(collectionPath).entrySet()) {
                if (matches(entry.getValue())) {
                    result.add(new QueryDocumentSnapshot(entry.getKey(), Values.copy(entry.getValue())));
                }
            }
        }
        if (orderField != null) {
            Collections.sort(result, (a, b) -> Values.compare(a.get(orderField), b.get(orderField)));
        }
        return result;
    }

    static class Listener {
        final Query query;
        private final EventListener<QuerySnapshot> eventListener;
        volatile boolean removed;

        Listener(Query query, EventListener<QuerySnapshot> eventListener) {
            this.query = query;
            this.eventListener = eventListener;
        }

        void changed(String id, Map<String, Object> before, Map<String, Object> after) {
            boolean was = query.matches(before);
            boolean is = query.matches(after);
            if (!was && !is) {
                return;
            }
            DocumentChange.Type type = !was ? DocumentChange.Type.ADDED
                    : !is ? DocumentChange.Type.REMOVED : DocumentChange.Type.MODIFIED;
            List<DocumentChange> changes = new ArrayList<>();
            changes.add(new DocumentChange(type, new QueryDocumentSnapshot(id, Values.copy(is ? after : before))));
            deliver(new QuerySnapshot(query.matching(), changes));
        }

        void deliver(final QuerySnapshot snapshot) {
            query.firestore.post(new Runnable() {
                @Override
                public void run() {
                    if (!removed) {
                        eventListener.onEvent(snapshot, null);
                    }
                }
            });
        }
    }
}

// Part of the in-memory Firestore stand-in (see FirebaseFirestore); the database here never fails.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}

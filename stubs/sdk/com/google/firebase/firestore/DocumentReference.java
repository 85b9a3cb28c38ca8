// Stand-in for the Cloud Firestore SDK (com.google.firebase:firebase-firestore), not the real library.
package com.google.firebase.firestore;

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

    public String getPath() {
        return collectionPath + "/" + id;
    }

    /**
     * Builds the path without checks, whereas Firestore throws on a null or invalid name.
     */
    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, getPath() + "/" + name);
    }
}

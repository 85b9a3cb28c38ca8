// Stand-in for the Cloud Firestore SDK (com.google.firebase:firebase-firestore), not the real library.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<>());
    }

    public String getPath() {
        return path;
    }

    /** Stores a new document with a generated id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = firestore.newId();
        firestore.write(path, id, data);
        // Returned already complete; Firestore's add Task completes only once the backend accepts
        // the write.
        return Tasks.forResult(new DocumentReference(firestore, path, id));
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }
}

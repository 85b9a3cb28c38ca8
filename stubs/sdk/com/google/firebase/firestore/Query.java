// Stand-in for the Cloud Firestore SDK (com.google.firebase:firebase-firestore), not the real library.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {

    final FirebaseFirestore firestore;
    final String path;
    final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, value});
        return new Query(firestore, path, more);
    }

    public Task<QuerySnapshot> get() {
        // Comes back already complete from memory; Firestore's get may wait on the server.
        return Tasks.forResult(new QuerySnapshot(firestore.read(path, filters)));
    }
}

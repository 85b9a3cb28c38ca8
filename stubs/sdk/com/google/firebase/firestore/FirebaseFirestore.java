// Stand-in for the Cloud Firestore SDK (com.google.firebase:firebase-firestore), not the real library.
// Documents live in memory for the life of the process; queries match by equality like Firestore
// (value and type: 5 and "5" differ). Only the members the app calls are here.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** collection path -> (document id -> fields) */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    private long nextId = 1;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized String newId() {
        // Ids count up from doc00000001; Firestore's automatic ids are 20 random characters.
        return String.format(java.util.Locale.ROOT, "doc%08d", nextId++);
    }

    synchronized void write(String path, String id, Map<String, Object> data) {
        Map<String, Map<String, Object>> docs = collections.get(path);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(path, docs);
        }
        docs.put(id, new LinkedHashMap<>(data));
    }

    synchronized List<DocumentSnapshot> read(String path, List<Object[]> filters) {
        List<DocumentSnapshot> result = new ArrayList<>();
        Map<String, Map<String, Object>> docs = collections.get(path);
        if (docs == null) {
            return result;
        }
        for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
            boolean matches = true;
            for (Object[] filter : filters) {
                Object value = doc.getValue().get((String) filter[0]);
                // A document without the field matches a null filter, and Integer 5 differs from
                // Long 5; Firestore matches only stored nulls and compares numbers by value.
                if (value == null ? filter[1] != null : !value.equals(filter[1])) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                result.add(new DocumentSnapshot(doc.getKey(), new LinkedHashMap<>(doc.getValue())));
            }
        }
        return result;
    }
}

// Stand-in for the Cloud Firestore SDK (com.google.firebase:firebase-firestore), not the real library.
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

    public Map<String, Object> getData() {
        return data;
    }

    public Object get(String field) {
        return data.get(field);
    }

    public String getString(String field) {
        // Any value is turned into text; Firestore's getString throws when the field holds no
        // string.
        Object value = data.get(field);
        return value == null ? null : value.toString();
    }
}

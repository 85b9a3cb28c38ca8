// Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), not the real library.
package com.google.firebase.auth;

/** The signed-in user. */
public class FirebaseUser {

    private final String uid;

    /**
     * A public constructor taking any uid; in Firebase, FirebaseUser is abstract and users come
     * from FirebaseAuth.
     */
    public FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

// Stand-in for the Firebase Authentication SDK (com.google.firebase:firebase-auth), not the real library.
package com.google.firebase.auth;

/** Result of a sign-in. */
public interface AuthResult {

    FirebaseUser getUser();
}

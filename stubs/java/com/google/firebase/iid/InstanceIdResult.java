// Stand-in for Firebase's InstanceIdResult (the Firebase runtime is not available on this host):
// carries the token FirebaseInstanceId's task delivers.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

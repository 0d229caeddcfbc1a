// Stand-in for Firebase's FirebaseInstanceId (the Firebase runtime is not available on this host):
// the token is a random id made once per process (standing for one install) and never changes.
// getInstanceId() returns an already-completed Task from the real play-services-tasks library, so
// success listeners are called on the main looper as on a device.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String TOKEN = UUID.randomUUID().toString();
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(TOKEN));
    }

    public String getToken() {
        return TOKEN;
    }
}

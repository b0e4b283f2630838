// Stand-in for Firebase instance id, which needs Google Play services and Google's servers: the
// token is made on this device once per process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * Already complete, unlike the real task, which waits on the server.
     */
    val instanceId: Task<InstanceIdResult> = Tasks.forResult(InstanceIdResult(UUID.randomUUID().toString()))

    companion object {
        private val shared by lazy { FirebaseInstanceId() }

        fun getInstance(): FirebaseInstanceId = shared
    }
}

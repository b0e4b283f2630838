// Stand-in for Firebase Cloud Messaging's service: the real one needs Google Play services on the
// device and Google's push server. The system builds it like any Service; messages are handed to
// onMessageReceived by whoever delivers them (here, the tests).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

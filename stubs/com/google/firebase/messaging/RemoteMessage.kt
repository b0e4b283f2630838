// Stand-in for Firebase Cloud Messaging's message: a data-only message has no notification.
package com.google.firebase.messaging

class RemoteMessage(val notification: Notification?) {

    class Notification(val title: String?, val body: String?)
}

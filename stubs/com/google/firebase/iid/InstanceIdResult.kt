// Stand-in for Firebase instance id's result (see FirebaseInstanceId).
package com.google.firebase.iid

class InstanceIdResult(val token: String)

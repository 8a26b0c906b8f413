/*
 * Stand-in for Google ML Kit (not served by Maven Central), compiled with the app: the task type
 * that its calls return, with only the members Traductor uses. Issue 8 writes the bodies: work on
 * a background thread, listeners called on the main thread.
 */
package com.google.android.gms.tasks

class Task<T> {
    fun addOnSuccessListener(l: (T) -> Unit): Task<T> = TODO("issue 8: call l with the result once the work succeeds")
    fun addOnFailureListener(l: (Exception) -> Unit): Task<T> = TODO("issue 8: call l with the failure once the work fails")
    fun addOnCompleteListener(l: (Task<T>) -> Unit): Task<T> = TODO("issue 8: call l once the work ends either way")
}

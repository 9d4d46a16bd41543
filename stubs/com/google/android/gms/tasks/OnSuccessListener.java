/*
 * Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), which is not
 * served here: called with a Task's result when its work succeeded.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}

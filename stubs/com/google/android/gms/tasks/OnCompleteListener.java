package com.google.android.gms.tasks;

/** Stand-in for Play services' OnCompleteListener (part of the Google/Firebase stand-ins). */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

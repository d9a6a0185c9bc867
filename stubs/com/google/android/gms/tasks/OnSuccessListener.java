/* Stand-in for Google's task listener (served only from Google's own repository). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

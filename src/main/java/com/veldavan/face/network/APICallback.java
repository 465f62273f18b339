/*
 * Result of a request: onSuccess with the value, or onError with codes.
 */
package com.veldavan.face.network;

public interface APICallback<T> {
    void onSuccess(T t);

    void onError(String requestId, String errorCode, String errorMsg);
}

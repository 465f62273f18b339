/*
 * Generic single-value callback: onResult receives one result of type T.
 */
package com.veldavan.face.camera;

public interface ICamCallback<T> {
    void onResult(T t);
}

/*
 * Async result handler with separate success and error entry points.
 */
package com.eldelio.inapppurchase;

interface ICallback<T, E> {
    void successCallback(T result);

    void errorCallback(E exception);
}

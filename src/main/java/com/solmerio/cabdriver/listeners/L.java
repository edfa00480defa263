package com.solmerio.cabdriver.listeners;

/**
 * The outcome of a backend call: the parsed result, or a failure.
 */
public interface L<T> {

    void onSuccess(T result);

    void onError();
}

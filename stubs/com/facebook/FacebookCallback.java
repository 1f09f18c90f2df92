// Stand-in for the Facebook SDK's FacebookCallback (sharing stand-in: a share ends in onCancel).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

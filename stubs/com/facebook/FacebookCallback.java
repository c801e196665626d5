// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): hears how a login or dialog ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

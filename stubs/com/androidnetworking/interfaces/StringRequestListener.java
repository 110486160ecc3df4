// Working replacement for AndroidNetworking's StringRequestListener: onError(error) on failure,
// onResponse(body) on success; both called on the Android main looper.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

    void onResponse(String body);

    void onError(ANError error);
}

/*
 * The callbacks BaseRequest makes on the main thread, each carrying the tag that was passed to
 * post.
 */
package com.lorritix.piano.http;

import org.json.JSONObject;

public interface RequestListener {

    void onSuccess(Object tag, JSONObject response);

    void onError(Object tag, int errorCode);
}

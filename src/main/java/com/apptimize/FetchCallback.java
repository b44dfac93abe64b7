/*
 * FetchResponseHandler implements it and forwards both outcomes to a request's own callback.
 */
package com.apptimize;

import java.util.Set;

/** Told the outcome of fetching one URL's list of names. */
interface FetchCallback {
    void onSuccess(String url, Set<String> names);

    void onFailure(String url);
}

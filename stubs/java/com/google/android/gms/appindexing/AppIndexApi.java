/*
 * Stand-in for com.google.android.gms.appindexing.AppIndexApi (Google's app-indexing library, not
 * served by any registry reachable here): reports the start and the end of a user action to the
 * app-indexing service. See AppIndex.AppIndexApi.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    void start(GoogleApiClient apiClient, Action action);

    void end(GoogleApiClient apiClient, Action action);

}

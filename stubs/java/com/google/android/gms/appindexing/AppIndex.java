/*
 * Stand-in for com.google.android.gms.appindexing.AppIndex (Google's app-indexing library, not
 * served by any registry reachable here). Google's app-indexing service can't run here, so:
 * - API is a real com.google.android.gms.common.api.Api, so the real GoogleApiClient accepts it
 *   (new GoogleApiClient.Builder(context).addApi(AppIndex.API).build()). Its client talks to no
 *   service: connect() reports success to GoogleApiClient straight away (on GoogleApiClient's
 *   looper), disconnect() just drops the connected state.
 * - AppIndexApi.start/end do nothing.
 */
package com.google.android.gms.appindexing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class AppIndex {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>(
            "AppIndex.API", new AppIndexClientBuilder(), new Api.ClientKey<AppIndexClient>());

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public void start(GoogleApiClient apiClient, Action action) {
        }

        @Override
        public void end(GoogleApiClient apiClient, Action action) {
        }
    };

    private AppIndex() {
    }

    private static final class AppIndexClientBuilder
            extends Api.AbstractClientBuilder<AppIndexClient, Api.ApiOptions.NoOptions> {

        @Override
        public AppIndexClient buildClient(Context context, Looper looper, ClientSettings clientSettings,
                Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            return new AppIndexClient(looper, connectionCallbacks);
        }
    }

    /**
     * A client with no service behind it: it needs no Google Play services, no sign-in and no
     * account, and connects at once.
     */
    private static final class AppIndexClient implements Api.Client {

        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connected;

        AppIndexClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /**
         * GoogleApiClient calls this from a worker thread but takes the results only on its own
         * looper, so from there the client reports the service as bound and then as connected.
         */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            handler.post(() -> {
                connected = true;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                connectionCallbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }

}

/*
 * Reads the active network from the system connectivity service and wraps its type name in a small
 * immutable holder, or returns null when no network is active.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfoProvider {

    public static NetworkInfoHolder getNetworkInfo(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A null holder, not a holder with a null type, signals that no network is active.
        return info != null ? new NetworkInfoHolder(info.getTypeName()) : null;
    }

    public static class NetworkInfoHolder {
        public final String type;

        NetworkInfoHolder(String type) {
            this.type = type;
        }
    }
}

// Stand-in for the Google Mobile Ads SDK class of the same name: no ad network here.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    // Not in the real SDK: the one network rule of the stand-ins (ad loads and the consent
    // update succeed only when the device reports a connected network).
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Not in the real SDK: a load's error under that rule, null when it succeeds.
    public static LoadAdError loadError(Context context) {
        return isNetworkConnected(context) ? null
                : new LoadAdError(ERROR_CODE_NETWORK_ERROR, "Network error", "com.google.android.gms.ads");
    }

    public static class Builder {
        // No ad network reads the extras here
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

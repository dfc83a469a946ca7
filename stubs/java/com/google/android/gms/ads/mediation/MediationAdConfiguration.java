// Stand-in for the Google Mobile Ads SDK mediation API: what the SDK hands an adapter for one
// load (context and the server parameters configured for the custom event, key "parameter").
package com.google.android.gms.ads.mediation;

import android.content.Context;
import android.os.Bundle;

public class MediationAdConfiguration {
    private final Context context;
    private final Bundle serverParameters;
    private final Bundle mediationExtras;

    public MediationAdConfiguration(Context context, Bundle serverParameters, Bundle mediationExtras) {
        this.context = context;
        this.serverParameters = serverParameters != null ? serverParameters : new Bundle();
        this.mediationExtras = mediationExtras != null ? mediationExtras : new Bundle();
    }

    public Context getContext() {
        return context;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }
}

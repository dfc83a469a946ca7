// Stand-in for the KDDI au Market licence library (com.kddi.market.alml). It ALWAYS REFUSES:
// there is no au Market app or licence server here, so bind() reports ALML_MARKET_APP_NOTHING
// unless the au Market app is installed, and authorizeLicense() answers (on a worker thread)
// with ALML_CONNECT_ERROR and no licence. It never reports ALML_SUCCESS for a licence, so the
// app's licence check stays in force.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
    private static final String TAG = "ALMLClient(stand-in)";
    private static final String AU_MARKET_PACKAGE = "com.kddi.market";

    public static final int ALML_SUCCESS = 100;
    public static final int ALML_APPLICATION_ERROR = 101;
    public static final int ALML_PERMISSION_ERROR = 102;
    public static final int ALML_MARKET_APP_NOTHING = 103;
    public static final int ALML_CONNECT_ERROR = 104;
    public static final int ALML_SERVER_ERROR = 105;
    public static final int ALML_SERVER_MAINTENANCE = 106;
    public static final int ALML_AUTH_ERROR = 107;
    public static final int ALML_UPDATING = 108;
    public static final int ALML_NEED_VERSION_UP = 109;
    public static final int ALML_ILLEGAL_ACCESS = 110;
    public static final int ALML_INPUT_ERROR = 111;
    public static final int ALML_CAPTCHA_ERROR = 112;
    public static final int ALML_MARKET_APP_DISCONNECT = 113;
    public static final int ALML_AUONE_TOKEN_NOT_SETUP = 114;
    public static final int ALML_DISABLED_AUIDSETTING = 115;

    /** Receives the result of authorizeLicense. */
    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> extra);
    }

    private boolean bound;

    public int bind(Context context) {
        try {
            context.getPackageManager().getPackageInfo(AU_MARKET_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "au Market app not installed");
            return ALML_MARKET_APP_NOTHING;
        }
        bound = true;
        return ALML_SUCCESS;
    }

    public void unbind() {
        bound = false;
    }

    public void clearCache(Context context) {
        Log.i(TAG, "no cached licence to clear");
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, int cacheSeconds, String seed) {
        refuse(callback);
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed) {
        refuse(callback);
    }

    private void refuse(final IALMLClientCallback callback) {
        final int code = bound ? ALML_CONNECT_ERROR : ALML_MARKET_APP_DISCONNECT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizeLicenseResult(code, null, "", new HashMap<String, Object>());
            }
        }, "ALMLClient-stand-in").start();
    }
}

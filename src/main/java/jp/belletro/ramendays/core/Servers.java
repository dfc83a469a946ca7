package jp.belletro.ramendays.core;

import okhttp3.HttpUrl;

/**
 * Where the API is and the keys its requests are signed with.
 */
public class Servers {

    /** Sent as X-Ramendays-Application-Key. */
    public static final String ncmbApplicationKey = "rd-app-3f9c2a7e51b84d06";
    /** The HMAC-SHA256 key of the request signature; never sent. */
    public static final String ncmbClientKey = "rd-client-8e41d0b7c6a94f25b3d17e90";

    /**
     * The API root, ending in "/". The system property "ramendays.api.base" overrides it, for
     * example to point the app at a local server.
     */
    public static String getApiBaseUrl() {
        return System.getProperty("ramendays.api.base", "https://api-host.example/api/");
    }

    /** The host name of the API root (without port); it is part of the signed string. */
    public static String getApiHost() {
        return HttpUrl.get(getApiBaseUrl()).host();
    }
}

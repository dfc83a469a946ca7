// Part of the stand-in backend (stubs/server): the request signature of core/Manager.SignatureHelper,
// recomputed here with the keys of core/Servers to check every API request.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Signature {
    /** The same values as core/Servers.ncmbApplicationKey and ncmbClientKey. */
    public static final String APP_KEY = "rd-app-3f9c2a7e51b84d06";
    public static final String CLIENT_KEY = "rd-client-8e41d0b7c6a94f25b3d17e90";
    public static final String APP_KEY_HEADER = "X-Ramendays-Application-Key";
    public static final String TIMESTAMP_HEADER = "X-Ramendays-Timestamp";
    public static final String SIGNATURE_HEADER = "X-Ramendays-Signature";

    private Signature() {
    }

    /**
     * METHOD \n host \n decodedPath \n sorted("appKeyHeader=appKey", "timestampHeader=timestamp",
     * and for GET each piece of the raw query) joined with "&"; HMAC-SHA256 with clientKey, Base64.
     * decodedPath starts with "/" (it is "/" + the joined decoded path segments).
     */
    public static String sign(String method, String host, String decodedPath, String rawQuery, String appKey,
                              String timestamp, String clientKey) {
        List<String> parameters = new ArrayList<>();
        parameters.add(APP_KEY_HEADER + "=" + appKey);
        parameters.add(TIMESTAMP_HEADER + "=" + timestamp);
        if ("GET".equals(method) && rawQuery != null && !rawQuery.isEmpty()) {
            Collections.addAll(parameters, rawQuery.split("&"));
        }
        Collections.sort(parameters);
        String stringToSign = method + "\n" + host + "\n" + decodedPath + "\n" + String.join("&", parameters);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** True when the headers carry the known app key and the signature of this request. */
    public static boolean verify(String method, String host, String decodedPath, String rawQuery, String appKey,
                                 String timestamp, String signature) {
        if (!APP_KEY.equals(appKey) || timestamp == null || signature == null) {
            return false;
        }
        return sign(method, host, decodedPath, rawQuery, appKey, timestamp, CLIENT_KEY).equals(signature);
    }
}

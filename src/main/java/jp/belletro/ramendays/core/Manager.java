package jp.belletro.ramendays.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.DateTypeAdapter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plain JSON requests to the API (outside Retrofit), sent through Retrofit's OkHttp client so that
 * RamenDays' interceptor signs and authorises them, and the request signature itself.
 */
public class Manager {

    public interface APICallback {
        void onSuccess(JSONObject result);
        void onFailure(RamenDaysException error);
    }

    /**
     * The request signature. The signed string is
     * METHOD + "\n" + host + "\n" + "/" + path + "\n" + parameters, where parameters are
     * "appKeyHeaderName=appKey", "timestampHeaderName=timestamp" and each "key=value" pair of the
     * query (as encoded in the URL), sorted as strings and joined with "&". The signature is the
     * Base64 (no line breaks) of HMAC-SHA256 over the UTF-8 bytes of that string, keyed with the
     * UTF-8 bytes of clientKey. The timestamp is the current time as DateTypeAdapter writes it.
     */
    public static class SignatureHelper {
        private final String timestamp;
        private final String signature;

        public SignatureHelper(String appKeyHeaderName, String appKey, String method, String host, String path, String query,
                               String timestampHeaderName, String clientKey) {
            timestamp = DateTypeAdapter.format(new Date());

            List<String> parameters = new ArrayList<>();
            parameters.add(appKeyHeaderName + "=" + appKey);
            parameters.add(timestampHeaderName + "=" + timestamp);
            if (!TextUtils.isEmpty(query)) {
                Collections.addAll(parameters, query.split("&"));
            }
            Collections.sort(parameters);

            String stringToSign = method + "\n" + host + "\n/" + path + "\n" + TextUtils.join("&", parameters);
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(clientKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                byte[] digest = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSignature() {
            return signature;
        }
    }

    /**
     * A request builder for path (relative to Servers.getApiBaseUrl()) with the query parameters
     * and, when given, the JSON body. With no body, the caller sets the method body itself (for
     * example .post(multipart)).
     */
    public static Request.Builder getAPIRequestBuilder(String method, String path, Map<String, String> queries, JSONObject body) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(Servers.getApiBaseUrl()).resolve(path).newBuilder();
        if (queries != null) {
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                if (entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build());
        if (body != null) {
            builder.method(method, RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()));
        } else if (method.equals("DELETE")) {
            builder.delete();
        }
        return builder;
    }

    /**
     * Sends the request and hands the JSON object of the response to the callback on the main
     * thread. A non-2xx status gives onFailure with the body's {"error": {"code", "message"}}
     * (else the HTTP status and message); a network or parse error gives code -1.
     */
    public static void sendAPIRequest(Request.Builder builder, final APICallback callback) {
        RamenDays.getInstance().retrofit.callFactory().newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(callback, new RamenDaysException(-1, e.getLocalizedMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody responseBody = response.body()) {
                    String text = (responseBody != null) ? responseBody.string() : "";
                    final JSONObject json = TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
                    if (!response.isSuccessful()) {
                        JSONObject error = json.optJSONObject("error");
                        int code = (error != null) ? error.optInt("code", response.code()) : response.code();
                        String message = (error != null) ? error.optString("message", response.message()) : response.message();
                        deliverFailure(callback, new RamenDaysException(code, message));
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(json);
                        }
                    });
                } catch (IOException | JSONException e) {
                    deliverFailure(callback, new RamenDaysException(-1, e.getLocalizedMessage()));
                }
            }
        });
    }

    private static void deliverFailure(final APICallback callback, final RamenDaysException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}

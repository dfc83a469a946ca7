package jp.belletro.ramendays.core;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import jp.belletro.ramendays.TestBackend;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 4: the backend serves requests signed with the app's keys and refuses others with 401. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    private static Object send(Request.Builder builder) {
        Object[] result = new Object[1];
        Manager.sendAPIRequest(builder, new Manager.APICallback() {
            public void onSuccess(JSONObject json) { result[0] = json; }
            public void onFailure(RamenDaysException error) { result[0] = error; }
        });
        TestBackend.waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void requestSignedWithTheAppKeysIsServedAndOneWithAWrongKeyRefused() throws Exception {
        Request.Builder signed = Manager.getAPIRequestBuilder("GET", "coupon/availabilities",
                Collections.singletonMap("restaurantIds", "r1,r3"), null);
        assertEquals("{\"r1\":true,\"r3\":false}", send(signed).toString());

        Request good = signed.build();
        Manager.SignatureHelper wrong = new Manager.SignatureHelper("X-Ramendays-Application-Key", Servers.ncmbApplicationKey,
                "GET", Servers.getApiHost(), "api/coupon/availabilities", good.url().encodedQuery(),
                "X-Ramendays-Timestamp", "rd-client-wrong-key");
        try (Response refused = new OkHttpClient().newCall(good.newBuilder()
                .header("X-Ramendays-Application-Key", Servers.ncmbApplicationKey)
                .header("X-Ramendays-Timestamp", wrong.getTimestamp())
                .header("X-Ramendays-Signature", wrong.getSignature()).build()).execute()) {
            assertEquals(401, refused.code());
        }
    }
}

package jp.belletro.ramendays.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Retrofit callback that reports a 2xx response as onSuccess(body) and anything else, network
 * errors included, as onFailure. For an error response the body
 * {"error": {"code": int, "message": string}} is read into an APIError; its message (or the HTTP
 * status message when there is none) becomes the exception's message. Network errors give a null
 * APIError.
 */
public abstract class APICallback<T> implements Callback<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(Exception e, APIError apiError);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body());
            return;
        }
        APIError apiError = parseError(response);
        String message = (apiError != null && apiError.getMessage() != null) ? apiError.getMessage() : response.message();
        onFailure(new Exception(message), apiError);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(new Exception(t.getLocalizedMessage(), t), null);
    }

    private static APIError parseError(Response<?> response) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return new APIError(response.code(), null);
        }
        try {
            JsonObject root = new JsonParser().parse(errorBody.string()).getAsJsonObject();
            JsonObject error = root.getAsJsonObject("error");
            if (error == null) {
                return new APIError(response.code(), null);
            }
            int code = error.has("code") ? error.get("code").getAsInt() : response.code();
            String message = error.has("message") && !error.get("message").isJsonNull() ? error.get("message").getAsString() : null;
            return new APIError(code, message);
        } catch (Exception e) {
            return new APIError(response.code(), null);
        }
    }
}

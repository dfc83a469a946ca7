package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/**
 * The error a failed request reports in its body as {"error": {"code": int, "message": string}}.
 */
public class APIError {
    @Expose
    private int code;
    @Expose
    private String message;

    public APIError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

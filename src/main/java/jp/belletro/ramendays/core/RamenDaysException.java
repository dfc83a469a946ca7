package jp.belletro.ramendays.core;

/**
 * An API failure with the server's error code (or the HTTP status, or -1 for a network or
 * parsing error) and message.
 */
public class RamenDaysException extends Exception {
    private final int code;

    public RamenDaysException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

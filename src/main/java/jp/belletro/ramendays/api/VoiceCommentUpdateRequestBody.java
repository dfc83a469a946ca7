package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/** Body of a new voice comment: {"text": "..."}. */
public class VoiceCommentUpdateRequestBody {
    @Expose
    private final String text;

    public VoiceCommentUpdateRequestBody(String text) {
        this.text = text;
    }
}

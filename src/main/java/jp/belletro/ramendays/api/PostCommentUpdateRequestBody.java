package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/** Body of a new post comment: {"text": "..."}. */
public class PostCommentUpdateRequestBody {
    @Expose
    private final String text;

    public PostCommentUpdateRequestBody(String text) {
        this.text = text;
    }
}

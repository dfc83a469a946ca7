package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/** Body of a voice comment deletion: {"commentId": "..."}. */
public class VoiceCommentDeleteRequestBody {
    @Expose
    private final String commentId;

    public VoiceCommentDeleteRequestBody(String commentId) {
        this.commentId = commentId;
    }
}

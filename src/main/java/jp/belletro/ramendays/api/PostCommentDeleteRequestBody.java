package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/** Body of a post comment deletion: {"commentId": "..."}. */
public class PostCommentDeleteRequestBody {
    @Expose
    private final String commentId;

    public PostCommentDeleteRequestBody(String commentId) {
        this.commentId = commentId;
    }
}

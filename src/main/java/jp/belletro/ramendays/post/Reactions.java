/*
 * Declares the read-only views of a comment and a nicerar that ReactionsActivity and
 * PostDetailFragment bind into list rows, plus the callbacks that deliver loaded lists of them.
 */
package jp.belletro.ramendays.post;

import java.util.ArrayList;
import java.util.Date;

/**
 * The reactions (comments and nicerars) shared by posts, voices and group posts, as
 * ReactionsActivity lists them.
 */
public class Reactions {

    public interface Comment {
        String getText();
        /**
         * The author object. openFrom and getFromName act only on a User or a Restaurant and
         * ignore anything else.
         */
        Object getFrom();
        String getName();
        Date getDate();
        String getImageUri();
        boolean shouldDisplayImageAsCircle();
    }

    public interface Nicerar {
        Object getFrom();
        String getImageUri();
        boolean shouldDisplayImageAsCircle();
    }

    public interface CommentLoadCallback {
        void onSuccess(ArrayList<Reactions.Comment> list);
        void onFailure(Exception e);
    }

    public interface NicerarLoadCallback {
        void onSuccess(ArrayList<Reactions.Nicerar> list);
        void onFailure(Exception e);
    }
}

package jp.belletro.ramendays.user;

import java.util.ArrayList;

/**
 * One follow relation (a User.Follow or a Restaurant.Follow) and the callbacks of the follow
 * loaders.
 */
public interface FollowInfo {

    interface CountCallback {
        void onSuccess(int count);
        void onFailure(Exception e);
    }

    interface ListCallback<T> {
        void onSuccess(ArrayList<T> list);
        void onFailure(Exception e);
    }

    interface FollowStatusCallback {
        void onSuccess(boolean isFollowing);
        void onFailure(Exception e);
    }

    interface NormalCallback {
        void onSuccess();
        void onFailure(Exception e);
    }
}

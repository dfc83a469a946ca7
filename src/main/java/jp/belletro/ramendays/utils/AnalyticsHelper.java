/*
 * Wraps the app's FirebaseAnalytics instance, taken from RamenDays, to set the member_status user
 * property, record screen views and log events. The property is set to "会員" (member) or "非会員"
 * (non-member): track takes the status from its caller, while recordScreen derives it from the
 * signed-in user before each screen hit. Screen holds the screen names that callers pass to
 * recordScreen.
 */
package jp.belletro.ramendays.utils;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.user.User;

public class AnalyticsHelper {

    /**
     * Sets the property from the caller's flag alone, without checking the current user.
     */
    public static void track(boolean isMember) {
        RamenDays.getInstance().getAnalytics().setUserProperty("member_status", isMember ? "会員" : "非会員");
    }

    /**
     * Re-derives membership from User.getCurrentUser() on every call, so each screen hit is sent
     * after the property is updated to the present sign-in state; the null third argument leaves
     * the screen class override unset.
     */
    public static void recordScreen(Activity activity, String screenName) {
        FirebaseAnalytics fa = RamenDays.getInstance().getAnalytics();
        fa.setUserProperty("member_status", (User.getCurrentUser() != null) ? "会員" : "非会員");
        fa.setCurrentScreen(activity, screenName, null);
    }

    /**
     * Passes the name and params to logEvent unchanged, so any Firebase naming limits apply to the
     * caller's values.
     */
    public static void recordEvent(String name, Bundle params) {
        FirebaseAnalytics fa = RamenDays.getInstance().getAnalytics();
        fa.logEvent(name, params);
    }

    /**
     * Constants here are compile-time static finals, which an inner class may declare, so callers
     * read them as AnalyticsHelper.Screen.X without an instance. The values are the Japanese
     * labels that appear in reports, so changing one starts a new screen name there.
     */
    public class Screen {
        public static final String Coupon = "クーポン";
        public static final String LoggingIn = "ログイン";
        public static final String SignUp = "新規登録";
        public static final String PasswordReset = "パスワードのリセット";

        public static final String UsersMap = "自分のマップ";
        public static final String RestaurantPosts = "店舗の記録一覧";
        public static final String FollowersList = "フォロワー一覧";
        public static final String FollowingsListOfRestaurants = "フォロー一覧（店舗）";
        public static final String FollowingsListOfGroups = "フォロー一覧（グループ）";
        public static final String FollowerRankOfRestaurants = "店舗フォロワーランキング";
        public static final String FollowerRankOfGroups = "グループフォロワーランキング";
        public static final String FollowerRankOfUsers = "ユーザーフォロワーランキング";
        public static final String ToGoList = "行きたい！";

        public static final String EULA = "使用許諾契約";
        public static final String FAQ = "よくあるご質問";
        public static final String AboutThisApp = "このアプリについて";


        public static final String Settings = "設定";
        public static final String DeleteAds = "広告削除";

        public static final String Messages = "メッセージ画面";
        public static final String MessageRooms = "メッセージ履歴";
        public static final String StartMessaging = "メッセージ投稿相手選択";

        public static final String SearchRestaurants = "店名検索";
        public static final String SearchLandmarks = "場所検索";
        public static final String SearchInMap = "ラーメン店を検索";

        public static final String SentPost = "記録送信完了画面";

        public static final String PostRules = "投稿ルール";

        public static final String Posting = "記録する";
        public static final String PostingRestaurantSelect = "店舗選択画面";

        public static final String Group = "グループ画面";
        public static final String GroupPost = "グループ記事（単体）";
        public static final String GroupFollowers = "グループのフォロワー一覧";
        public static final String SearchGroups = "グループ名検索";
        public static final String PostingToGroup = "グループへの投稿";
        public static final String SelectLocationForPostingToGroup = "グループ投稿の店舗選択画面";
        public static final String GroupPostComments = "グループ記事へのコメント";
        public static final String GroupPostReactions = "グループ記事へのナイスラー！とコメント";
        public static final String CreateGroup = "グループ作成画面";
        public static final String CreatedGroup = "作成したグループ一覧";


        public static final String AppMenu = "メニュー";
        public static final String AccountSettings = "アカウント設定画面";
        public static final String RankingSettings = "ランキング参加設定";
        public static final String AccountDeletion = "退会";

        public static final String RestaurantInfo = "店舗情報（基本情報）";
        public static final String RestaurantMenus = "店舗情報（メニュー）";
        public static final String RestaurantVoices = "店舗情報（らの声）";
        public static final String RestaurantUsersVoice = "店舗情報（コメント）";
        public static final String RestaurantFollowers = "店舗のフォロワー一覧";

        public static final String MyPage = "自分の記録";
        public static final String OtherUsersPage = "他ユーザーの記録一覧";

        public static final String PostDetail = "記録詳細";
        public static final String PostComments = "コメント";

        public static final String Notifications = "通知";

        public static final String RestaurantVoicesComments = "らの声のコメント";
        public static final String RestaurantVoicesReactions = "らの声のナイスラー！とコメント";
        public static final String CreateUsersVoice = "店舗へのコメント投稿";
        public static final String FollowingsListOfUsers = "フォロー一覧（ユーザー）";
        public static final String WebView = "WebView";
        public static final String RestaurantCoupon = "店舗情報（クーポン）";

        public static final String PostCountRankOfRestaurants = "ラーメン店ランキング";
        public static final String PostCountRankOfUsers = "ユーザーランキング";

        public static final String PostCountsGraph = "年別杯数";
        public static final String YearlyPostCountsPerRestaurant = "年別杯数（店舗ごと）";

        public static final String PostReactions = "ナイスラー！とコメント";

        public static final String SearchUsers = "ユーザー名検索";

        public static final String TimelinePosts = "タイムライン（記録）";
        public static final String TimelineGroupPosts = "タイムライン（グループ）";
        public static final String TimelineVoices = "タイムライン（らの声）";

        public static final String TimeLineAdsWebView = "タイムライン広告";

        public static final String CouponFindMap = "マップでクーポンをさがす";
        public static final String NewCoupons = "新着クーポン";
        public static final String CouponFeatureList = "特集クーポン一覧";
        public static final String CouponDetailSmartpassFeature = "スマパス専用特集クーポン詳細";
        public static final String CouponDetailSmartpass = "スマパス専用クーポン詳細";
        public static final String CouponDetailEveryone = "誰でも使えるクーポン詳細";

        /**
         * Separate names let reports tell the by-shop ordering apart from MyPage and
         * OtherUsersPage.
         */
        public static final String OtherUsersPageOrderedByShops = "他ユーザーの記録（店ソート）";
        public static final String MyPageOrderedByShops = "自分の記録（店ソート）";
        public static final String OtherUsersMap = "他ユーザーのマップ";

        public static final String EditingPost = "記録の編集";

        public static final String RankingMenu = "ランキングメニュー";
        public static final String LoginMenu = "ログインメニュー";
    }
}

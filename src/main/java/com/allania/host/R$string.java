package com.allania.host;

/**
 * String resource ids; the two tolino_cloud_notification entries supply the title and text of the
 * background-task notification.
 */
public abstract class R$string {
    public static int another_app = 2131820573;
    public static int cancel = 2131820580;
    public static int encryption_method_no_longer_supported = 2131820634;
    public static int open = 2131820766;
    public static int open_this_book_with = 2131820767;
    public static int open_with = 2131820768;
    public static int select_one_of_the_following_apps = 2131820785;
    public static int tolino_cloud_notification_description = 2131820799;
    public static int tolino_cloud_notification_title = 2131820800;
    public static int use_another_provider_from_google_play = 2131820802;
}

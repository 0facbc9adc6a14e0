package com.allania.host;

/**
 * Android resource ids; ic_notification_icon is the small icon of the background-task
 * notification.
 */
public abstract class R$drawable {
    public static int ic_notification_icon = 2131230946;
}

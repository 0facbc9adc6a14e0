package com.allania.host;

/**
 * Style resource ids for the light and dark application themes.
 */
public abstract class R$style {
    public static int AppTheme = 2131886090;
    public static int AppThemeDark = 2131886093;
}

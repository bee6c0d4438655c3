/*
 * Menu item IDs counting up from Menu.FIRST, one per entry, so each of the five is distinct.
 */
package com.renratro.android.app.constants;

import android.view.Menu;

public class MenuConstants {

    public static final int MENU_HOME = Menu.FIRST;
    public static final int MENU_SETTINGS = Menu.FIRST + 1;
    public static final int MENU_ACTIVITY_LOG = Menu.FIRST + 2;
    public static final int MENU_HELP = Menu.FIRST + 3;
    public static final int MENU_ABOUT = Menu.FIRST + 4;
}

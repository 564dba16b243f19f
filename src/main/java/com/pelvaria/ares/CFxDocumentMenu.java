/*
 * Decides how many document menu items appear as toolbar action buttons, based on screen width,
 * and applies that to items paired with their CFxMenuItemInfo. Each item's visibility string
 * selects always, if-room or never; always items are placed first, then if-room items fill the
 * remaining slots in list order. Also greys out every enabled item and finds an item by its UID.
 */
package com.pelvaria.ares;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class CFxDocumentMenu
{
    /**
     * Maps screenWidthDp to a button count: above 600 gives 8, 500 to 600 gives 5, 360 to 499
     * gives 4, below 360 gives 3; so 600dp yields 5 and 411dp yields 4.
     */
    public static int getMaxActionButtons()
    {
        // Provide the same way for phone and tablet devices
        Configuration config = CFxApplication.GetApplication().getResources().getConfiguration();
        int minDiemension = config.screenWidthDp;
        int maxDiemension = config.screenHeightDp;

        // On phones style the top menu as follows:
        if (minDiemension > 600) // full size tablets
        {
            return 8;
        }
        else if (minDiemension >= 500) // tablets
        {

            return 5;
        }
        else if (minDiemension >= 360) // phones
        {
            return 4;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Example with a limit of 4, two always items and three if-room items: both always items count
     * first, the first two if-room items are promoted to always, and the third is set to never.
     * Always items are not capped by the limit.
     */
    public static void UpdateShowAsAction(List<Pair<CFxMenuItemInfo, MenuItem>> menuItems)
    {
        int iMaxActionButtons = getMaxActionButtons();

        List<Pair<CFxMenuItemInfo, MenuItem>> alwaysItems = new ArrayList<>();
        List<Pair<CFxMenuItemInfo, MenuItem>> ifRoomItems = new ArrayList<>();

        if (menuItems != null)
        {
            for (Pair<CFxMenuItemInfo, MenuItem> menuItem : menuItems)
            {
                CFxMenuItemInfo cfxMenuItem = menuItem.first;
                MenuItem mi = menuItem.second;
                int showAsAction = GetShowAsAction(cfxMenuItem);
                if (showAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS)
                {
                    alwaysItems.add(menuItem);
                }
                else if (showAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM)
                {
                    ifRoomItems.add(menuItem);
                }
                else
                {
                    // Items whose visibility is neither always nor ifroom go to the overflow.
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }

        int visibleItems = 0;

        for (Pair<CFxMenuItemInfo, MenuItem> menuItem : alwaysItems)
        {
            MenuItem mi = menuItem.second;
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            ++visibleItems;
        }
        if (visibleItems < iMaxActionButtons)
        {
            for (Pair<CFxMenuItemInfo, MenuItem> menuItem : ifRoomItems)
            {
                if (visibleItems < iMaxActionButtons)
                {
                    MenuItem mi = menuItem.second;
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    ++visibleItems;
                }
                else
                {
                    MenuItem mi = menuItem.second;
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }


    }


    /**
     * Exact, case-sensitive match on the visibility string; null or any other text means never.
     */
    private static int GetShowAsAction(CFxMenuItemInfo info)
    {
        final String IFROOM = "ifroom";
        final String SHOWALWAYS = "always";
        if (info.m_Visibility == null)
        {
            return MenuItem.SHOW_AS_ACTION_NEVER;
        }

        if (info.m_Visibility.compareTo(SHOWALWAYS) == 0)
        {
            return MenuItem.SHOW_AS_ACTION_ALWAYS;
        }
        if (info.m_Visibility.compareTo(IFROOM) == 0)
        {
            return MenuItem.SHOW_AS_ACTION_IF_ROOM;
        }

        return MenuItem.SHOW_AS_ACTION_NEVER;
    }

    public static void DisableAllItems(List<Pair<CFxMenuItemInfo, MenuItem>> menuItems)
    {
        if (menuItems == null)
            return;

        for (Pair<CFxMenuItemInfo, MenuItem> menuItem : menuItems)
        {
            MenuItem mi = menuItem.second;
            // Items already disabled are skipped, so their icons are not tinted again.
            if (mi.isEnabled() == true)
            {
                mi.setEnabled(false);
                Drawable icon = mi.getIcon();
                if (icon != null)
                {
                    // mutate keeps the grey tint from reaching other users of the same drawable.
                    icon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    mi.setIcon(icon);
                }
            }
        }
    }

    /**
     * Returns the first item whose UID equals uid exactly, or null when none matches; entries
     * without a UID are skipped.
     */
    public static MenuItem FindItem(String uid, List<Pair<CFxMenuItemInfo, MenuItem>> menuItems)
    {
        for (Pair<CFxMenuItemInfo, MenuItem> menuItem : menuItems)
        {
            CFxMenuItemInfo mi = menuItem.first;
            if (mi.m_UID != null)
                if (mi.m_UID.compareTo(uid) == 0)
                    return menuItem.second;
        }

        return null;
    }
}

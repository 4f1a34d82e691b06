/*
 * Static helpers that show a toast or a menu bottom sheet; neither keeps any state between calls.
 */
package com.calbeto.qahwa.utils;

import android.content.Context;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;

public class AlertBuilder {
    /**
     * The duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    /** Shows a menu resource as a bottom sheet in the given layout. */
    public static void showMenuBottomSheet(Context context, String title, int menuRes, MenuSheetView.MenuType menuType,
                                           MenuSheetView.OnMenuItemClickListener listener,
                                           BottomSheetLayout bottomSheetLayout) {
        MenuSheetView menuSheetView = new MenuSheetView(context, menuType, title, listener);
        // The menu is inflated into the sheet before the layout shows it, so the sheet appears
        // with its items already in place.
        menuSheetView.inflateMenu(menuRes);
        bottomSheetLayout.showWithSheetView(menuSheetView);
    }
}

// Stand-in for the bottomsheet library's BottomSheetLayout: shows one sheet view at the bottom over its content.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike the library, the sheet appears and leaves at once, with no animation, dimming, peeking or
 * drag to dismiss.
 */
public class BottomSheetLayout extends FrameLayout {
    private View mSheetView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showWithSheetView(View sheetView) {
        if (mSheetView != null) removeView(mSheetView);
        mSheetView = sheetView;
        addView(sheetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        if (mSheetView != null) removeView(mSheetView);
        mSheetView = null;
    }

    public boolean isSheetShowing() {
        return mSheetView != null;
    }

    public View getSheetView() {
        return mSheetView;
    }
}

/*
 * Checks the notifications list on the main page. It expects three rows with "Welcome" first, and
 * a right swipe on a row deletes that notification on the server. Failure toasts are checked for a
 * server error answer and for an unreachable server. swipeFirst sends a full touch gesture and
 * then advances the main looper, so the swipe animation and its callback run before the toast is
 * polled.
 */
package com.calbeto.qahwa.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.fragments.MainPageTest;
import com.calbeto.qahwa.models.Notification;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class NotificationsAdapterTest extends MainPageTest {
    /**
     * Opens the notifications page through MainPageTest and waits until the three rows from the
     * server are laid out.
     */
    private RecyclerView list() throws Exception {
        RecyclerView list = (RecyclerView) open(R.id.menu_notifications).getView();
        waitFor(() -> list.getChildCount() == 3);
        return list;
    }

    /** Swipes the first row to the right as a finger would. */
    private static void swipeFirst(RecyclerView list) {
        View row = list.getChildAt(0);
        // Touches run along the vertical middle of the row, from x = 5 to 5 pixels short of the
        // list's right edge.
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, list.getWidth() - 5}, {MotionEvent.ACTION_UP, list.getWidth() - 5}}) {
            // Arguments are evaluated left to right, so each event is stamped 10 ms after the one
            // before it, and its down time is the value before that step. Starting from t, the
            // four events land at t+10, t+20, t+30 and t+40.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, (int) e[0], e[1], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void listsAndRemovesOne() throws Exception {
        RecyclerView list = list();
        assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.notification_title)).getText());
        swipeFirst(list);
        waitFor(() -> "Notification removed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getAdapter().getItemCount());
        // The list is read back from the server to confirm that the first notification is gone
        // there too.
        List<Notification> left = api().GetNotifications().execute().body();
        assertEquals(2, left.size());
        assertEquals("New flavour", left.get(0).getTitle());
    }

    @Test
    public void tellsWhenRemovalFails() throws Exception {
        RecyclerView list = list();
        // Notification 1 is deleted straight through the API first, so the swipe's own delete gets
        // an error answer and shows "Server error".
        api().deleteNotification(1).execute();
        swipeFirst(list);
        waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        swipeFirst(list);
        waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        // Three rows less two failed swipes leaves one. The removed row stays out of the list even
        // when the server call fails.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}

/*
 * Checks the feedback page opened from MainActivity's menu. A filled form is sent, which returns
 * to MainActivity with a toast and clears the fields; empty fields are flagged; and a send with
 * the server stopped leads to the connectivity error screen.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LeaveFeedbackFragmentTest extends MainPageTest {

    @Test
    public void sendsFeedback() throws Exception {
        View page = ((LeaveFeedbackFragment) open(R.id.menu_feedback)).getView();
        EditText subject = (EditText) page.findViewById(R.id.EditText_subject);
        subject.setText("Parking");
        ((EditText) page.findViewById(R.id.EditText_feedback)).setText("More spaces at Marina, please.");
        // Sending starts MainActivity, shows the Sent toast and leaves the subject empty.
        page.findViewById(R.id.imageButton).performClick();
        assertEquals(MainActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("", subject.getText().toString());
    }

    @Test
    public void requiresSubjectAndTextAndShowsErrorScreen() throws Exception {
        View page = ((LeaveFeedbackFragment) open(R.id.menu_feedback)).getView();
        EditText subject = (EditText) page.findViewById(R.id.EditText_subject);
        EditText text = (EditText) page.findViewById(R.id.EditText_feedback);
        // The first click, with both fields empty, flags the subject; after the subject is filled,
        // the second click flags the text.
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("This field is required", subject.getError());
        subject.setText("Parking");
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("This field is required", text.getError());

        // With both fields valid and the server stopped, the send fails and the error screen is
        // started instead of MainActivity.
        server.stop();
        text.setText("More spaces, please.");
        page.findViewById(R.id.imageButton).performClick();
        assertEquals(ConnectivityErrorActivity.class.getName(), started(main).getComponent().getClassName());
    }
}

package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.Other.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CommentsTest extends AppTestBase {

    /** Comments list: category 1's comments with their writers, support's answer shown only under the answered one. */
    @Test
    public void listShowsCommentsAndSupportAnswer() throws Exception {
        activity_comments screen = comments("1");
        RecyclerView list = screen.findViewById(R.id.Recycler_ActComments);
        // The list fills from an asynchronous reply, so the test waits for both writers. Rows are
        // looked up by writer name rather than by position, which keeps the test from depending on
        // the order the backend lists them in.
        waitFor(() -> row(list, "رضا") != null && row(list, "نگار") != null);

        View answered = row(list, "رضا");
        assertEquals("آموزش خیلی خوبی بود، ممنون", text(answered, R.id.ItemListComment_TxtDes));
        assertEquals("۲۰۲۴/۰۵/۱۰ ۱۰:۲۰", text(answered, R.id.ItemListComment_TxtDate));
        // Only the comment support answered shows the admin block with the answer text; the other
        // writer's block must stay hidden.
        assertTrue(shown(answered.findViewById(R.id.ItemListComment_LinAdmin)));
        assertEquals("خوشحالیم که مفید بوده است", text(answered, R.id.ItemListComment_TxtAdmin));
        assertFalse(shown(row(list, "نگار").findViewById(R.id.ItemListComment_LinAdmin)));
    }

    /** Sending: a logged-in user's comment goes on top, the input clears and the backend lists it. */
    @Test
    public void sentCommentGoesOnTop() throws Exception {
        // loginAs fills the static AppConfig session, so the screen sends as this user and the new
        // row carries this name as its writer.
        loginAs("کاوه");
        activity_comments screen = comments("2");
        EditText input = screen.findViewById(R.id.EditTxtComment_ActDetilsVideo);
        input.setText("آموزش کد بورسی عالی بود");
        click(screen, R.id.BtnSendComment_ActDetilsVideo);
        waitFor(() -> "نظر شما با موفقیت ثبت شد".equals(toast()));

        RecyclerView list = screen.findViewById(R.id.Recycler_ActComments);
        // Row 0 is read only after the success toast and once the list has children, because the
        // list is redrawn after the send's reply.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("کاوه", text(list.getChildAt(0), R.id.ItemListComment_TxtName));
        assertEquals("آموزش کد بورسی عالی بود", text(list.getChildAt(0), R.id.ItemListComment_TxtDes));
        assertEquals("", input.getText().toString());
        assertTrue(shown(screen.findViewById(R.id.BtnSendComment_ActDetilsVideo)));
        // Asked straight at the backend, so the comment is known to be stored and not only drawn
        // on screen.
        assertTrue(post(wsb + "cats/api.php?act=show_comment", "video_id", "2").contains("آموزش کد بورسی عالی بود"));
    }

    /** Sending rules: one character is refused with R.string.Comment, and nothing is sent while the user's name is empty. */
    @Test
    public void shortCommentOrNoNameSendsNothing() throws Exception {
        loginAs("بهار");
        activity_comments screen = comments("2");
        EditText input = screen.findViewById(R.id.EditTxtComment_ActDetilsVideo);
        // Counted before both sends: the one-character text must add exactly one toast and the
        // nameless send none, so the total afterwards is toasts + 1.
        int toasts = ShadowToast.shownToastCount();
        input.setText("خ");
        click(screen, R.id.BtnSendComment_ActDetilsVideo);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Comment), toast());

        AppConfig.fullName = "";
        input.setText("نظر بی نام");
        click(screen, R.id.BtnSendComment_ActDetilsVideo);
        // settle() lets any reply that should not come arrive before the toast count and the
        // button state are checked.
        settle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertTrue(shown(screen.findViewById(R.id.BtnSendComment_ActDetilsVideo)));
        assertFalse(shown(screen.findViewById(R.id.RelLoadingCommect_ActDetilsVideo)));
        String listed = post(wsb + "cats/api.php?act=show_comment", "video_id", "2");
        // The JSON field "des":"خ" is searched rather than the bare character, which could occur
        // inside other comments' text.
        assertFalse(listed.contains("\"des\":\"خ\"") || listed.contains("نظر بی نام"));
    }

    /** Failed sends: a network error and an unreadable reply each say R.string.ErrorMsg and give the send button back. */
    @Test
    public void failedSendLetsUserSendAgain() throws Exception {
        loginAs("سارا");
        activity_comments screen = comments("2");
        // Kept so the loop's address changes can be undone for the tests that follow.
        String base = activity_main.catsUrl;
        String error = RuntimeEnvironment.getApplication().getString(R.string.ErrorMsg);
        type(screen, R.id.EditTxtComment_ActDetilsVideo, "نظر من");
        for (String broken : new String[]{wsb + "videos/", brokenBackend(0, "<html>")}) {
            activity_main.catsUrl = broken;
            // Counted again on each round, because both rounds end in the same error text and
            // toast() alone would already match on the second round.
            int toasts = ShadowToast.shownToastCount();
            click(screen, R.id.BtnSendComment_ActDetilsVideo);
            // Checked before any wait, while the send is still in flight: the button is hidden
            // until the reply or error comes back.
            assertFalse(shown(screen.findViewById(R.id.BtnSendComment_ActDetilsVideo)));
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(error, toast());
            assertTrue(shown(screen.findViewById(R.id.BtnSendComment_ActDetilsVideo)));
            assertFalse(shown(screen.findViewById(R.id.RelLoadingCommect_ActDetilsVideo)));
        }
        activity_main.catsUrl = base;
    }

    // the comments of a category, opened as the lessons screen's comment button opens them
    private static activity_comments comments(String catId) throws Exception {
        // The main screen is set up first, as in the app, before the comments screen is built with
        // the category in its "cat_id" extra.
        startMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_comments.class).putExtra("cat_id", catId);
        return Robolectric.buildActivity(activity_comments.class, intent).setup().get();
    }

    /**
     * Only rows laid out as RecyclerView children are searched, so this returns null for a name
     * that isn't there or whose row is off screen.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.ItemListComment_TxtName).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

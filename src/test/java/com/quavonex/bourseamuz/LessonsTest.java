package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quavonex.bourseamuz.Other.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LessonsTest extends AppTestBase {

    /** Lessons screen, logged in: the backend's lessons as rows, favourite on and off, comments opened for the category. */
    @Test
    public void lessonListFavouriteAndComments() throws Exception {
        String number = loginAs("نیما");
        activity_show_learn learn = lessons("1", "F");
        RecyclerView list = learn.findViewById(R.id.Recycler_ActShowLearn);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("بورس چیست", text(list.getChildAt(0), R.id.TxtTitle_ItemListLearn));
        assertEquals("مریم احمدی", text(list.getChildAt(2), R.id.TxtTeacher_ItemListLearn));
        ImageView star = learn.findViewById(R.id.IcFav_ToolBarActShowLearn);
        // icon() reads which drawable resource was set, so the star's state is compared as a
        // resource id.
        assertEquals(R.drawable.ic_star, icon(star));

        click(learn, R.id.RelIcFav_ToolBarActShowLearn);
        waitFor(() -> "به علاقه مندی ها اضافه شد".equals(toast()));
        assertEquals(R.drawable.ic_star_full, icon(star));
        String favs = wsb + "cats/api.php?act=fav_show";
        // The favourite is confirmed at the backend too: fav_show lists category "1" after the
        // first click and returns the empty array "[]" after the second, since this fresh user has
        // no other favourites.
        assertTrue(post(favs, "user_name", number, "token", AppConfig.token).contains("\"id\":\"1\""));

        click(learn, R.id.RelIcFav_ToolBarActShowLearn);
        waitFor(() -> "از علاقه مندی ها حذف شد".equals(toast()));
        assertEquals(R.drawable.ic_star, icon(star));
        assertEquals("[]", post(favs, "user_name", number, "token", AppConfig.token));

        click(learn, R.id.RelComment_ActShowLearn);
        // nextStarted takes the next intent the screen started; the comments screen must receive
        // the category id as "cat_id".
        Intent next = nextStarted(learn);
        assertEquals(activity_comments.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("cat_id"));
    }

    /** Lessons screen, logged out: the comment button asks for a login instead of opening the comments. */
    @Test
    public void commentButtonAsksVisitorToLogIn() throws Exception {
        activity_show_learn learn = lessons("1", "F");
        click(learn, R.id.RelComment_ActShowLearn);

        // A visitor's comment button starts no activity; only the popup's OK button starts
        // activity_login.
        assertNull(nextStarted(learn));
        assertEquals("جهت ارسال نظر ابتدا وارد حساب کاربری خود شوید", popupText(R.id.PopupBuyAcc_TxtMsg));
        latestPopup().getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();
        assertEquals(activity_login.class.getName(), nextStarted(learn).getComponent().getClassName());
    }

    /** Preview player: a lesson row plays its video; pause, +15 s and -15 s act on the player; another row's video replaces the released player. */
    @Test
    public void lessonRowPlaysPreviewWithControls() throws Exception {
        activity_show_learn learn = lessons("1", "F");
        RecyclerView list = learn.findViewById(R.id.Recycler_ActShowLearn);
        waitFor(() -> list.getChildCount() == 3);
        // A click on the row's main layout plays the preview in the screen's PlayerView. The
        // position passes 500 ms only because waitFor advances the looper's clock while the player
        // runs.
        list.getChildAt(0).findViewById(R.id.RelMain_ItemListLearn).performClick();
        Player player = ((PlayerView) learn.findViewById(R.id.exo_playerview)).getPlayer();
        waitFor(() -> player.getCurrentPosition() > 500);
        assertTrue(player.getPlayWhenReady());

        ImageView playPause = learn.findViewById(R.id.ImgRelPuse_ActVideoPlayer);
        click(learn, R.id.RelPuse_ActVideoPlayer);
        // The pause button flips playWhenReady and swaps its icon to replay_play; the second press
        // further down flips both back to playing and replay_puse.
        assertFalse(player.getPlayWhenReady());
        assertEquals(R.drawable.replay_play, icon(playPause));

        long paused = player.getCurrentPosition();
        click(learn, R.id.Rel15SecNext_ActVideoPlayer);
        // The forward jump is accepted as any move of more than 4000 ms past the paused position,
        // not as exactly 15000 ms.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() > paused + 4000);
        click(learn, R.id.Rel15SecAfter_ActVideoPlayer);
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // From that position the backward jump is expected to land exactly at the start.
        assertEquals(0, player.getCurrentPosition());

        click(learn, R.id.RelPuse_ActVideoPlayer);
        assertTrue(player.getPlayWhenReady());
        assertEquals(R.drawable.replay_puse, icon(playPause));

        list.getChildAt(1).findViewById(R.id.RelMain_ItemListLearn).performClick();
        // Choosing another row releases the old player, which is left idle, and the view gets a
        // new Player instance.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue(((PlayerView) learn.findViewById(R.id.exo_playerview)).getPlayer() != player);
    }

    /** Full-screen player past a need_acc lesson's free time: a visitor is asked to log in, a logged-in user to buy an account. */
    @Test
    public void fullScreenPlayerStopsAtFreeTime() throws Exception {
        // Set before any screen is built, so both players run with the account setting on.
        AppConfig.showAccount = "T";
        activity_video_player visitor = fullScreen();
        // The visitor needs no seek: the 3 s of free play pass while waitFor advances the clock,
        // and the popup's button leads to activity_login.
        waitFor(() -> latestPopup() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PleaseByAcc), popupText(R.id.PopupBuyAcc_TxtMsg));
        assertEquals("ورود", popupText(R.id.PopupBuyAcc_BtnOk));
        latestPopup().getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();
        assertEquals(activity_login.class.getName(), nextStarted(visitor).getComponent().getClassName());

        loginAs("لیلا");
        // Kept so the wait below needs a popup made after the visitor's one.
        PopupWindow first = latestPopup();
        activity_video_player user = fullScreen();
        Player player = ((PlayerView) user.findViewById(R.id.exo_playerview)).getPlayer();
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // Jumping 15 s ahead passes the free time at once; for a logged-in user the popup's button
        // leads to activity_account_list instead.
        click(user, R.id.Rel15SecNext_ActVideoPlayer);
        waitFor(() -> latestPopup() != first);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PleaseByAcc), popupText(R.id.PopupBuyAcc_TxtMsg));
        latestPopup().getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();
        assertEquals(activity_account_list.class.getName(), nextStarted(user).getComponent().getClassName());
    }

    /** A visitor logs in from a need_acc preview's popup: back on the lesson, the preview plays and stops at the free time with the buy popup, and the download asks to buy too. */
    @Test
    public void loginFromPreviewReturnsToLesson() throws Exception {
        AppConfig.showAccount = "T";
        // The user exists at the backend but the app is not logged in, so the first preview is
        // played as a visitor.
        String number = registeredUser("سارا", "pass1234");
        activity_show_learn visitor = lessons("31", "T");
        PopupWindow login = previewUntilPopup(visitor);
        assertEquals("ورود", popupText(R.id.PopupBuyAcc_BtnOk));
        login.getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();

        activity_login screen = Robolectric.buildActivity(activity_login.class, nextStarted(visitor)).setup().get();
        type(screen, R.id.EditTxtUser_ActLogin, number);
        type(screen, R.id.EditTxtPass_ActLogin, "pass1234");
        click(screen, R.id.BtnLogin_ActLogin);
        // After a successful login the login screen finishes, and the intent it starts brings the
        // user back to activity_show_learn; that intent builds the lessons screen again.
        waitFor(screen::isFinishing);
        Intent back = nextStarted(screen);
        assertEquals(activity_show_learn.class.getName(), back.getComponent().getClassName());

        activity_show_learn user = Robolectric.buildActivity(activity_show_learn.class, back).setup().get();
        PopupWindow buy = previewUntilPopup(user);
        buy.getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();
        assertEquals(activity_account_list.class.getName(), nextStarted(user).getComponent().getClassName());

        RecyclerView list = user.findViewById(R.id.Recycler_ActShowLearn);
        list.getChildAt(1).findViewById(R.id.ImgDownload_ItemListLearn).performClick();
        // For a logged-in user on a need_acc category the download icon makes a new buy popup, not
        // the one already shown.
        assertTrue(latestPopup() != buy);
        latestPopup().getContentView().findViewById(R.id.PopupBuyAcc_BtnOk).performClick();
        assertEquals(activity_account_list.class.getName(), nextStarted(user).getComponent().getClassName());
    }

    /** Lesson list with the backend down: the retries end in one error toast and an empty list. */
    @Test
    public void lessonListRetriesThenShowsError() throws Exception {
        // The main screen is started while the backend is still up, so only the lesson list's
        // requests meet the stopped backend.
        startMain();
        int toasts = ShadowToast.shownToastCount();
        stopBackend();
        activity_show_learn learn = Robolectric.buildActivity(activity_show_learn.class, lessonsIntent("1", "F")).setup().get();
        String error = RuntimeEnvironment.getApplication().getString(R.string.ErrorMsg);
        waitFor(() -> error.equals(toast()));
        // settle() gives late retries time to finish, so a second error toast would raise the
        // count above toasts + 1.
        settle();

        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // After the failure the loading frame is hidden and the main layout shown, with an empty
        // list.
        assertFalse(shown(learn.findViewById(R.id.FrmLoading_ActShowLearn)));
        assertTrue(shown(learn.findViewById(R.id.LinMain_ActShowLearn)));
        assertEquals(0, ((RecyclerView) learn.findViewById(R.id.Recycler_ActShowLearn)).getChildCount());
    }

    // the lessons of a category, opened from the main screen as its category list opens them
    private static activity_show_learn lessons(String id, String needAcc) throws Exception {
        startMain();
        return Robolectric.buildActivity(activity_show_learn.class, lessonsIntent(id, needAcc)).setup().get();
    }

    private static Intent lessonsIntent(String id, String needAcc) {
        return new Intent(RuntimeEnvironment.getApplication(), activity_show_learn.class)
                .putExtra("id", id).putExtra("des", "<p>درس</p>").putExtra("need_acc", needAcc);
    }

    // the first lesson of category 31 (need_acc, 3 s free) in full screen, started from its preview's top layout
    private static activity_video_player fullScreen() throws Exception {
        activity_show_learn learn = lessons("31", "T");
        RecyclerView list = learn.findViewById(R.id.Recycler_ActShowLearn);
        // Category 31 has two lessons; the player's top layout opens the full-screen player with
        // the free time, in milliseconds, in the "FreeTimePlay" extra.
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(0).findViewById(R.id.RelMain_ItemListLearn).performClick();
        click(learn, R.id.RelTop_ActVideoPlayer);
        Intent next = nextStarted(learn);
        assertEquals("3000", next.getStringExtra("FreeTimePlay"));
        return Robolectric.buildActivity(activity_video_player.class, next).setup().get();
    }

    // plays the first lesson's preview until it stops and shows a popup; returns the popup
    private static PopupWindow previewUntilPopup(activity_show_learn learn) throws Exception {
        RecyclerView list = learn.findViewById(R.id.Recycler_ActShowLearn);
        waitFor(() -> list.getChildCount() == 2);
        // Kept so the wait needs a popup made by this preview, not an earlier one.
        PopupWindow last = latestPopup();
        list.getChildAt(0).findViewById(R.id.RelMain_ItemListLearn).performClick();
        waitFor(() -> latestPopup() != last);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.PleaseByAcc), popupText(R.id.PopupBuyAcc_TxtMsg));
        return latestPopup();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The ImageView's drawable is traced back through its shadow to the resource id it was created
     * from.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}

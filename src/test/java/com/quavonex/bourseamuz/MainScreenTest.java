/*
 * Robolectric tests drive the main screen through its real views against the test backend. They
 * cover switching the bottom tabs with their toolbar titles, the drawer's support and share rows,
 * the category list with its sub-list and back navigation, the favourites tab in its logged-out,
 * starred, empty and unreadable-answer cases, recreation, and the error path when the backend is
 * down. Each test starts the activity with startMain, acts through click, and polls with waitFor
 * until loads or fragment transactions finish before it asserts. Which tab is visible is read by
 * tab() from the static fragment fields on activity_main and MainTabsFragment.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestBase {

    /** The bottom tabs switch the shown fragment and the title; the drawer's support and share rows. */
    @Test
    public void tabsAndDrawer() throws Exception {
        // On launch the screen opens on the lessons tab, with the lessons title in the toolbar.
        activity_main main = startMain().get();
        TextView title = main.findViewById(R.id.TxtTitle_ToolBar);
        assertEquals("آموزش", title.getText().toString());
        assertTrue(tab(activity_main.lessonsFragment));

        // As the waits show, frag1 is the profile tab, frag2 favourites and frag3 lessons; each
        // step also checks that the previous tab's view is no longer shown.
        click(main, R.id.frag1);
        waitFor(() -> tab(activity_main.profileFragment));
        assertEquals("پروفایل", title.getText().toString());
        assertFalse(tab(activity_main.lessonsFragment));

        click(main, R.id.frag2);
        waitFor(() -> tab(activity_main.favoritesFragment));
        assertEquals("نشان شده ها", title.getText().toString());
        assertFalse(tab(activity_main.profileFragment));

        click(main, R.id.frag3);
        waitFor(() -> tab(activity_main.lessonsFragment));
        assertEquals("آموزش", title.getText().toString());
        assertFalse(tab(activity_main.favoritesFragment));

        // While logged out, the support row shows a popup instead of starting an activity, so
        // nextStarted finds no Intent.
        click(main, R.id.DrMenu_RelSupport);
        // The resource text is rendered through Html.fromHtml so that it compares as plain text
        // with the popup title.
        String support = Html.fromHtml(main.getString(R.string.MsgSupport1)).toString();
        assertTrue(popupText(R.id.PopupShowMsg_TxtTitle).contains(support));
        assertNull(nextStarted(main));

        click(main, R.id.DrMenu_RelShare);
        // Share fires a chooser whose wrapped ACTION_SEND Intent sits in EXTRA_INTENT and carries
        // the share link in its text.
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.ShareLink)));

        // After login the same support row starts activity_tikets rather than showing the popup.
        loginAs("نرگس");
        click(main, R.id.DrMenu_RelSupport);
        assertEquals(activity_tikets.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    /** The backend's categories with section headers; a category with children opens its sub-list, back returns, leaves open their lessons. */
    @Test
    public void categoriesSubListAndBack() throws Exception {
        activity_main main = startMain().get();
        RecyclerView cats = main.findViewById(R.id.RecyclerCat1_Frg3);
        // Both conditions are needed: the adapter must hold all six rows, and enough child views
        // must be laid out for the holders at positions 0 to 2 to exist before assertRow reads
        // them.
        waitFor(() -> cats.getAdapter().getItemCount() == 6 && cats.getChildCount() > 2);
        assertFalse(shown(main.findViewById(R.id.FrmLoading_Frg3)));
        // A null header means the row's header view must be hidden; a row that starts a section
        // shows its header text.
        assertRow(cats, 0, "آموزش مقدماتی", "آشنایی با بورس");
        assertRow(cats, 1, null, "کارگزاری و کد بورسی");
        assertRow(cats, 2, null, "تحلیل تکنیکال");
        // Position 5 may lie off screen, so the list scrolls and waits for its holder; scrolling
        // back afterwards rebinds positions 0 to 2 for the click below.
        cats.scrollToPosition(5);
        waitFor(() -> cats.findViewHolderForAdapterPosition(5) != null);
        assertRow(cats, 5, "بازارهای مرتبط", "صندوق‌های سرمایه‌گذاری");
        cats.scrollToPosition(0);
        waitFor(() -> cats.findViewHolderForAdapterPosition(2) != null);

        // Row 2 has children, so clicking it swaps the top list for RecyclerCat2_Frg3, puts the
        // back icon in place of the menu icon and sets the toolbar title to the category's name.
        row(cats, 2).performClick();
        RecyclerView sub = main.findViewById(R.id.RecyclerCat2_Frg3);
        waitFor(() -> sub.getChildCount() == 3);
        assertTrue(sub.isShown());
        assertFalse(cats.isShown());
        assertTrue(shown(main.findViewById(R.id.RelIcBack_ToolBar)));
        assertFalse(shown(main.findViewById(R.id.RelIcMenu_ToolBar)));
        assertEquals("تحلیل تکنیکال", ((TextView) main.findViewById(R.id.TxtTitle_ToolBar)).getText().toString());
        assertRow(sub, 2, null, "خطوط روند");

        // A leaf in the sub-list starts activity_show_learn; assertLesson checks its id,
        // description and need_acc extras.
        row(sub, 0).performClick();
        assertLesson(nextStarted(main), "31", "الگوهای بازگشتی و ادامه‌دهنده", "T");

        // Back restores the top list, the menu icon and the tab's own title, and hides the
        // sub-list.
        click(main, R.id.RelIcBack_ToolBar);
        waitFor(() -> cats.findViewHolderForAdapterPosition(0) != null);
        assertTrue(cats.isShown());
        assertFalse(sub.isShown());
        assertTrue(shown(main.findViewById(R.id.RelIcMenu_ToolBar)));
        assertFalse(shown(main.findViewById(R.id.RelIcBack_ToolBar)));
        assertEquals("آموزش", ((TextView) main.findViewById(R.id.TxtTitle_ToolBar)).getText().toString());

        // Row 0 of the top list is a leaf, so it opens its lesson directly, here with need_acc
        // "F".
        row(cats, 0).performClick();
        assertLesson(nextStarted(main), "1", "مفاهیم پایه بازار سرمایه برای شروع", "F");
    }

    /** Logged out the favourites tab offers login (to firstTab); logged in it lists the user's starred categories, says it is empty, or shows the error and the list for an unreadable answer. */
    @Test
    public void favouritesTab() throws Exception {
        activity_main main = startMain().get();
        // While logged out the tab shows the login panel with its OK and login buttons, and hides
        // the swipe list.
        click(main, R.id.frag2);
        waitFor(() -> tab(activity_main.favoritesFragment));
        assertTrue(shown(main.findViewById(R.id.FrLayoutLogin_Frg2)));
        assertTrue(shown(main.findViewById(R.id.IncShowMsg_BtnOk)));
        assertTrue(shown(main.findViewById(R.id.IncShowMsg_BtnLogin)));
        assertFalse(shown(main.findViewById(R.id.Swipe_Frg2)));

        // The login button moves to the profile tab at firstTab and also selects frag1 in the
        // bottom navigation.
        click(main, R.id.IncShowMsg_BtnLogin);
        waitFor(() -> tab(activity_main.profileFragment) && tab(MainTabsFragment.firstTab));
        assertFalse(tab(activity_main.favoritesFragment));
        assertEquals(R.id.frag1, activity_main.bottomNavigation.getSelectedItemId());
        assertEquals("پروفایل", ((TextView) main.findViewById(R.id.TxtTitle_ToolBar)).getText().toString());

        // Category 4 is starred straight at the backend with this user's token before a fresh
        // activity starts, so the favourites load finds it.
        String number = loginAs("بهرام");
        post(wsb + "cats/api.php?act=fav_new", "user_name", number, "token", AppConfig.token, "id", "4");
        activity_main starred = startMain().get();
        click(starred, R.id.frag2);
        waitFor(() -> tab(activity_main.favoritesFragment));
        RecyclerView favs = starred.findViewById(R.id.Recycler_Frg2);
        waitFor(() -> favs.getChildCount() == 1);
        assertEquals("تحلیل بنیادی", ((TextView) favs.getChildAt(0).findViewById(R.id.ItemListCat_TxtTitle)).getText().toString());
        assertFalse(shown(starred.findViewById(R.id.TxtMsg1_Fr2)));
        assertFalse(shown(starred.findViewById(R.id.FrLayoutLogin_Frg2)));

        // A fresh user with no starred categories gets the empty message and an empty adapter.
        loginAs("کاوه");
        activity_main none = startMain().get();
        click(none, R.id.frag2);
        waitFor(() -> tab(activity_main.favoritesFragment) && shown(none.findViewById(R.id.TxtMsg1_Fr2)));
        assertEquals(0, ((RecyclerView) none.findViewById(R.id.Recycler_Frg2)).getAdapter().getItemCount());

        activity_main unreadable = startMain().get();
        // catsUrl is set after the activity has started, so the favourites load triggered by the
        // click below reads the unreadable answer; the error toast appears, the loader hides and
        // the swipe layout stays shown.
        activity_main.catsUrl = brokenBackend(0, "<html>");
        click(unreadable, R.id.frag2);
        waitFor(() -> unreadable.getString(R.string.ErrorMsg).equals(toast()));
        assertFalse(shown(unreadable.findViewById(R.id.FrmLoading_Frg2)));
        assertTrue(shown(unreadable.findViewById(R.id.Swipe_Frg2)));
    }

    /** Recreated, as on rotation, the screen starts again on the lessons tab and, once the profile tab is chosen, holds one of each fragment. */
    @Test
    public void recreatedScreenHoldsEachFragmentOnce() throws Exception {
        ActivityController<activity_main> controller = startMain();
        click(controller.get(), R.id.frag1);
        waitFor(() -> tab(activity_main.profileFragment));
        // recreate() rebuilds the activity as a configuration change would, and settle lets the
        // new instance finish its fragment transactions.
        controller.recreate();
        settle();
        activity_main main = controller.get();
        // The recreated screen starts on lessons with frag3 selected, not on the profile tab that
        // was chosen before.
        assertTrue(tab(activity_main.lessonsFragment));
        assertEquals(R.id.frag3, activity_main.bottomNavigation.getSelectedItemId());
        click(main, R.id.frag1);
        waitFor(() -> tab(activity_main.profileFragment) && tab(MainTabsFragment.firstTab));

        // HashSet.add returns false for a class already seen, so a duplicate fragment fails with
        // its simple name; after that, seven distinct classes must be present.
        Set<Class<?>> kinds = new HashSet<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment.getClass().getSimpleName(), kinds.add(fragment.getClass()));
        }
        assertEquals(7, kinds.size());
    }

    /** With the backend down the categories are retried and end in the error toast, the empty list shown. */
    @Test
    public void categoriesShowErrorWhenBackendIsDown() throws Exception {
        stopBackend();
        activity_main main = startMain().get();
        waitFor(() -> main.getString(R.string.ErrorMsg).equals(toast()));
        assertFalse(shown(main.findViewById(R.id.FrmLoading_Frg3)));
        assertTrue(shown(main.findViewById(R.id.SwipeCat1_Frg3)));
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.RecyclerCat1_Frg3)).getAdapter().getItemCount());
    }

    /**
     * isShown requires this view and every ancestor to be visible and attached, so a hidden or
     * detached tab reads false.
     */
    private static boolean tab(Fragment f) {
        return f.getView() != null && f.getView().isShown();
    }

    /**
     * The click goes to the inner ItemListCat_MainRel rather than the item view; callers wait for
     * the holder first, because findViewHolderForAdapterPosition returns null for positions that
     * are not bound.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ItemListCat_MainRel);
    }

    /**
     * Header visibility must equal whether a header is expected, so passing null also asserts that
     * the header is hidden.
     */
    private static void assertRow(RecyclerView list, int position, String header, String title) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        TextView headerView = item.findViewById(R.id.ItemListCat_TxtHeader);
        assertEquals(header != null, shown(headerView));
        if (header != null) {
            assertEquals(header, headerView.getText().toString());
        }
        assertEquals(title, ((TextView) item.findViewById(R.id.ItemListCat_TxtTitle)).getText().toString());
    }

    /**
     * The lesson Intent's extras are compared as strings, including need_acc as "T" or "F".
     */
    private static void assertLesson(Intent intent, String id, String des, String needAcc) {
        assertEquals(activity_show_learn.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("id"));
        assertEquals(des, intent.getStringExtra("des"));
        assertEquals(needAcc, intent.getStringExtra("need_acc"));
    }
}

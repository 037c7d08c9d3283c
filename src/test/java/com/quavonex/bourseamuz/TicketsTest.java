/*
 * Tests cover the ticket screens activity_tikets, activity_show_tiket and activity_send_tiket.
 * Tickets are created and answered straight at the backend through post, then read back through
 * the screens. A test moves from one screen to the next by taking the Intent the current activity
 * started and building the target from it with open, which checks the target class. Rows are read
 * through the layout manager, which gives null for positions not yet laid out, so waitFor polls
 * until the expected row text appears.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TicketsTest extends AppTestBase {

    /** A ticket made straight at the backend; returns its id (the user's newest ticket). */
    private static String newTicket(String number, String title, String text) throws Exception {
        // An empty child_id makes a new ticket; the closed-ticket test passes a ticket id there to
        // post an answer.
        post(wsb + "tickets/tiket.php?act=new", "user_name", number, "tit", title, "des", text, "child_id", "");
        // The regex takes the first "id":"digits" pair of page 1, which is the user's newest
        // ticket.
        Matcher m = Pattern.compile("\"id\":\"(\\d+)\"").matcher(post(wsb + "tickets/api.php?act=select_tiket&user_name=" + number + "&pageno=1", "user_name", number, "id", ""));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * close "T" marks the ticket closed and "F" leaves it open, as the list states and stateopen
     * extras below show.
     */
    private static void supportAnswers(String id, String text, String close) throws Exception {
        post(wsb + "tickets/api.php?act=admin_answer", "id", id, "des", text, "close", close);
    }

    /**
     * A null intent builds the activity with its default Intent and skips the class check.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        if (intent != null) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * findViewByPosition returns null when the position is not laid out, which is what the waits
     * poll on.
     */
    private static View row(Activity activity, int recyclerId, int position) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getLayoutManager().findViewByPosition(position);
    }

    /**
     * A null row gives null, so conditions written as constant.equals(text(...)) read false
     * instead of throwing.
     */
    private static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int count(Activity activity, int recyclerId) {
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    /** Job: activity_tikets lists titles and open/closed states, and pages past ten tickets as it scrolls. */
    @Test
    public void ticketListShowsStatesAndPagesIn() throws Exception {
        startMain();
        String number = loginAs("حسین");
        String last = null;
        // Eleven tickets with titles ending A to K are made, (char) ('A' + i) for i from 0 to 10,
        // so last holds K, the newest.
        for (int i = 0; i < 11; i++) {
            last = newTicket(number, "پرسش " + (char) ('A' + i), "متن");
        }
        // Closing K makes row 0 read closed while row 1, J, stays open, since the list shows the
        // newest first.
        supportAnswers(last, "", "T");

        activity_tikets list = open(activity_tikets.class, null);
        waitFor(() -> "پرسش J".equals(text(row(list, R.id.Recycler_ActTikets, 1), R.id.ItemListTikets_TxtTiketTitle)));
        assertEquals("پرسش K", text(row(list, R.id.Recycler_ActTikets, 0), R.id.ItemListTikets_TxtTiketTitle));
        assertEquals("بسته شده", text(row(list, R.id.Recycler_ActTikets, 0), R.id.ItemListTikets_TxtStateOpen));
        assertEquals("باز", text(row(list, R.id.Recycler_ActTikets, 1), R.id.ItemListTikets_TxtStateOpen));

        RecyclerView recycler = list.findViewById(R.id.Recycler_ActTikets);
        // Scrolling to position 9 makes the list load its second page, bringing the count from 10
        // to 11.
        recycler.scrollToPosition(9);
        waitFor(() -> count(list, R.id.Recycler_ActTikets) == 11);
        recycler.scrollToPosition(10);
        waitFor(() -> "پرسش A".equals(text(row(list, R.id.Recycler_ActTikets, 10), R.id.ItemListTikets_TxtTiketTitle)));
        // After settle the count must still be 11, so no page was loaded twice.
        settle();
        assertEquals(11, count(list, R.id.Recycler_ActTikets));
    }

    /** Job: a list row opens activity_show_tiket, which lists the ticket's messages with support's rows marked. */
    @Test
    public void ticketRowOpensMessagesWithSupportMarked() throws Exception {
        startMain();
        String number = loginAs("حسین");
        String id = newTicket(number, "پرداخت", "پرداخت انجام نشد");
        supportAnswers(id, "بررسی شد", "F");

        activity_tikets list = open(activity_tikets.class, null);
        waitFor(() -> row(list, R.id.Recycler_ActTikets, 0) != null);
        // A row click passes the ticket id and stateopen "T" for an open ticket.
        row(list, R.id.Recycler_ActTikets, 0).performClick();
        Intent next = nextStarted(list);
        assertEquals(id, next.getStringExtra("id"));
        assertEquals("T", next.getStringExtra("stateopen"));

        activity_show_tiket show = open(activity_show_tiket.class, next);
        waitFor(() -> row(show, R.id.Recycler_ActShowTikets, 1) != null);
        // The user's message comes first and support's answer second, each with its own label and
        // avatar.
        View user = row(show, R.id.Recycler_ActShowTikets, 0), support = row(show, R.id.Recycler_ActShowTikets, 1);
        assertEquals("کاربر", text(user, R.id.TxtUserName_ItemTiket));
        assertEquals("پرداخت انجام نشد", text(user, R.id.TxtDes_ItemTiket));
        assertTrue(shown(user.findViewById(R.id.ImgAvatarUser_ItemTiket)));
        assertEquals("پشتیبان", text(support, R.id.TxtUserName_ItemTiket));
        assertEquals("بررسی شد", text(support, R.id.TxtDes_ItemTiket));
        assertTrue(shown(support.findViewById(R.id.ImgAvatarAdmin_ItemTiket)));
        assertFalse(shown(support.findViewById(R.id.ImgAvatarUser_ItemTiket)));
        assertTrue(shown(show.findViewById(R.id.LinBtnSendAnswer_ActShowTiket)));
    }

    /** Job: a new ticket from activity_send_tiket shows the backend's message, then appears in the list. */
    @Test
    public void newTicketIsSentAndListed() throws Exception {
        startMain();
        loginAs("حسین");
        activity_tikets list = open(activity_tikets.class, null);
        // The floating button starts the send screen with action "New".
        click(list, R.id.FloatNewTiket_ActTikets);
        Intent next = nextStarted(list);
        assertEquals("New", next.getStringExtra("action"));

        activity_send_tiket send = open(activity_send_tiket.class, next);
        type(send, R.id.EditTxtTitle_ActSendTiket, "ویدیو پخش نمی شود");
        type(send, R.id.EditTxtDes_ActSendTiket, "درس اول باز نمی شود");
        click(send, R.id.LinBtnSubmit_ActSendTiket);
        waitFor(() -> latestPopup() != null);
        assertTrue(popupText(R.id.PopupShowMsg_TxtTitle).startsWith("تیکت شما با موفقیت ثبت شد"));
        // OK on the popup starts the list again, and nextStarted(send) gives that Intent.
        latestPopup().getContentView().findViewById(R.id.PopupShowMsg_BtnOk).performClick();

        activity_tikets again = open(activity_tikets.class, nextStarted(send));
        waitFor(() -> "ویدیو پخش نمی شود".equals(text(row(again, R.id.Recycler_ActTikets, 0), R.id.ItemListTikets_TxtTiketTitle)));
        assertEquals("باز", text(row(again, R.id.Recycler_ActTikets, 0), R.id.ItemListTikets_TxtStateOpen));
    }

    /** Job: answering an open ticket from activity_show_tiket adds a message to it. */
    @Test
    public void answerAddsMessageToOpenTicket() throws Exception {
        startMain();
        String number = loginAs("حسین");
        String id = newTicket(number, "اشتراک", "اشتراک فعال نشد");
        // The message screen is opened directly with the extras the list would pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_show_tiket.class).putExtra("id", id).putExtra("stateopen", "T");
        activity_show_tiket show = open(activity_show_tiket.class, intent);
        waitFor(() -> row(show, R.id.Recycler_ActShowTikets, 0) != null);
        click(show, R.id.LinBtnSendAnswer_ActShowTiket);
        Intent next = nextStarted(show);
        assertEquals("Answer", next.getStringExtra("action"));

        activity_send_tiket send = open(activity_send_tiket.class, next);
        // In answer mode the title row is hidden, so only the text is sent.
        assertFalse(shown(send.findViewById(R.id.LinTitle_ActSendTiket)));
        type(send, R.id.EditTxtDes_ActSendTiket, "هنوز فعال نیست");
        click(send, R.id.LinBtnSubmit_ActSendTiket);
        waitFor(() -> latestPopup() != null);
        assertEquals("پاسخ شما با موفقیت ثبت شد", popupText(R.id.PopupShowMsg_TxtTitle));
        latestPopup().getContentView().findViewById(R.id.PopupShowMsg_BtnOk).performClick();

        // After OK, the message screen is reopened and the new text must be at position 1,
        // labelled as the user's.
        activity_show_tiket again = open(activity_show_tiket.class, nextStarted(send));
        waitFor(() -> "هنوز فعال نیست".equals(text(row(again, R.id.Recycler_ActShowTikets, 1), R.id.TxtDes_ItemTiket)));
        assertEquals("کاربر", text(row(again, R.id.Recycler_ActShowTikets, 1), R.id.TxtUserName_ItemTiket));
    }

    /** Rule: activity_send_tiket needs a title and a text: the missing ones are marked, a toast shows, nothing is sent. */
    @Test
    public void missingTicketFieldsAreMarkedAndNothingSent() throws Exception {
        startMain();
        String number = loginAs("حسین");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_send_tiket.class).putExtra("action", "New");
        activity_send_tiket send = open(activity_send_tiket.class, intent);
        // With only the title filled, the text's marker ImgTxt2 shows and the title's marker stays
        // hidden.
        type(send, R.id.EditTxtTitle_ActSendTiket, "عنوان");
        click(send, R.id.LinBtnSubmit_ActSendTiket);
        assertEquals("لطفا فیلد های اجباری را تکمیل نمایید", toast());
        assertTrue(shown(send.findViewById(R.id.ImgTxt2_ActSendTiket)));
        assertFalse(shown(send.findViewById(R.id.ImgTxt1_ActSendTiket)));
        // The toast record is reset so the second check reads a new toast.
        org.robolectric.shadows.ShadowToast.reset();
        type(send, R.id.EditTxtTitle_ActSendTiket, "");
        type(send, R.id.EditTxtDes_ActSendTiket, "متن");
        click(send, R.id.LinBtnSubmit_ActSendTiket);
        assertTrue(shown(send.findViewById(R.id.ImgTxt1_ActSendTiket)));
        assertEquals("لطفا فیلد های اجباری را تکمیل نمایید", toast());

        settle();
        assertNull(latestPopup());
        // The backend returns "[]" for this user's tickets, so neither submit sent anything.
        assertEquals("[]", post(wsb + "tickets/api.php?act=select_tiket&user_name=" + number + "&pageno=1", "user_name", number, "id", ""));
    }

    /** Rule: a ticket support closed opens without answer controls, and the backend refuses answers to it. */
    @Test
    public void closedTicketHasNoAnswerControls() throws Exception {
        startMain();
        String number = loginAs("حسین");
        String id = newTicket(number, "حساب", "رمز را فراموش کردم");
        supportAnswers(id, "انجام شد", "T");

        activity_tikets list = open(activity_tikets.class, null);
        waitFor(() -> row(list, R.id.Recycler_ActTikets, 0) != null);
        row(list, R.id.Recycler_ActTikets, 0).performClick();
        Intent next = nextStarted(list);
        // A closed ticket passes stateopen "F" to the message screen.
        assertEquals("F", next.getStringExtra("stateopen"));

        activity_show_tiket show = open(activity_show_tiket.class, next);
        waitFor(() -> row(show, R.id.Recycler_ActShowTikets, 1) != null);
        assertFalse(shown(show.findViewById(R.id.LinBtnSendAnswer_ActShowTiket)));
        assertFalse(shown(show.findViewById(R.id.FloatSendTiket_ActShowTiket)));
        assertTrue(shown(show.findViewById(R.id.TxtMsgCloseTiket_ActShowTiket)));
        // An answer posted straight at the backend with child_id set to the closed ticket's id
        // gets the closed-state refusal.
        String reply = post(wsb + "tickets/tiket.php?act=answer", "user_name", number, "tit", "", "des", "باز هم", "child_id", id);
        assertTrue(reply.contains("بسته شده"));
    }
}

/*
 * Checks the account plans screen against the backend. After a login and activity_main,
 * activity_account_list fills its list with three plan rows whose prices are in Persian digits.
 * Tapping the second plan starts a view intent on the backend's pay URL. Fetching that URL reports
 * no payment, and a fresh login still returns stete_account F.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountPlansTest extends AppTestBase {

    /** Account plans: the backend's plans with Persian prices; choosing one opens the pay page, which leaves the account as it was. */
    @Test
    public void plansOpenPayPageThatLeavesAccountUnpaid() throws Exception {
        String number = loginAs("آرش");
        startMain();
        activity_account_list screen = Robolectric.buildActivity(activity_account_list.class).setup().get();
        LinearLayout plans = screen.findViewById(R.id.LinAccounts_ActAccountList);
        // The rows come from a network reply, so the test waits until exactly three are present.
        waitFor(() -> plans.getChildCount() == 3);
        assertEquals("اشتراک یک ماهه", text(plans.getChildAt(0), R.id.ItemListAccount_TxtTitle));
        assertEquals("۱۵۰۰۰۰ تومان", text(plans.getChildAt(0), R.id.ItemListAccount_TxtPrice));
        assertEquals("اشتراک سه ماهه", text(plans.getChildAt(1), R.id.ItemListAccount_TxtTitle));

        plans.getChildAt(1).findViewById(R.id.ItemListAccount_MainRel).performClick();
        Intent pay = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // id=2 belongs to the second row tapped above, and user_name is the logged-in number.
        assertEquals(wsb + "users/api.php?act=pay&id=2&user_name=" + number, pay.getDataString());
        try (InputStream in = new URL(pay.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("پرداخت انجام نشد"));
        }
        // The account state is read from a new login reply straight from the backend, not from
        // values the app holds.
        String login = post(wsb + "users/api.php?act=login", "user_name", number, "pass", "pass1234", "phone_id", "x");
        assertTrue(login.contains("\"stete_account\":\"F\""));
    }

    /**
     * Reads the text of one view inside a plan row, by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

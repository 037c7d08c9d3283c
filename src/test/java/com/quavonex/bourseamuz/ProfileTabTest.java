/*
 * Robolectric tests cover the profile tab's account flows: login, sign-up with an SMS activation
 * code, password reset, token refresh, the update check and logout. Each step is a fragment held
 * in a MainTabsFragment static. As the views used show, firstTab is the login form, secondTab
 * sign-up, thirdTab the profile, fourthTab the reset and fifthTab the activation code. Tests move
 * between these steps with click and waitFor, then check the visible step and the global AppConfig
 * fields loginState, userName and fullName. Codes are read back from the backend with smsCode, and
 * users are made with registeredUser, newNumber or loginAs.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTabTest extends AppTestBase {

    /**
     * These are the toasts the login and sign-up forms show for a number of the wrong length and
     * for an empty field, as loginAndSignUpCheckFieldsFirst asserts.
     */
    static final String WRONG_NUMBER = "شماره موبایل خود را صحیح وارد نمایید";
    static final String FILL_ALL = "لطفا تمام بخش را وارد نمایید";

    /**
     * Password reset in three steps with the SMS code (no resend button at the password step), back on firstTab; a second reset starts again at
     * the number, without the first one's countdown; the new password then logs in and shows thirdTab with the name.
     */
    @Test
    public void passwordResetThenLogin() throws Exception {
        // registeredUser returns the phone number, which serves as the user name in every later
        // call.
        String number = registeredUser("مینا", "old1234");
        activity_main main = openProfile();
        // The forgot-password link replaces firstTab with fourthTab.
        click(main, R.id.TxtForgetPass_FrLoginFrg1);
        waitFor(() -> tab(MainTabsFragment.fourthTab));
        assertFalse(tab(MainTabsFragment.firstTab));

        // One button drives all three reset steps, number then code then password, and each step's
        // layout must appear before the next input is typed.
        type(main, R.id.EditTxtUser_ActForgetPassword, number);
        click(main, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> shown(main.findViewById(R.id.LinCode_ActForgetPassword)));
        // The simulated main-looper clock moves 60 seconds while the code step is shown, so timers
        // started with that step run before the code is entered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        type(main, R.id.EditTxtCode_ActForgetPassword, smsCode(number, "reset"));
        click(main, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> shown(main.findViewById(R.id.LinPass_ActForgetPassword)));
        // After 61 further seconds at the password step, the resend button must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shown(main.findViewById(R.id.BtnNoGetSms_ActForgetPassword)));
        type(main, R.id.EditTxtPass_ActForgetPassword, "new5678");
        click(main, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> tab(MainTabsFragment.firstTab));
        assertFalse(tab(MainTabsFragment.fourthTab));
        // A successful reset returns to firstTab with the success toast.
        assertEquals("رمز ورود جدید با موفقیت ثبت گردید", toast());

        // A second reset must start over at the number step, with an empty field and the button
        // back at its first label.
        click(main, R.id.TxtForgetPass_FrLoginFrg1);
        waitFor(() -> tab(MainTabsFragment.fourthTab));
        assertTrue(shown(main.findViewById(R.id.LinUser_ActForgetPassword)));
        assertEquals("", text(main, R.id.EditTxtUser_ActForgetPassword));
        assertEquals("ارسال کد تایید", text(main, R.id.BtnLogin_ActForgetPassword));
        type(main, R.id.EditTxtUser_ActForgetPassword, registeredUser("مهدی", "pass1234"));
        click(main, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> shown(main.findViewById(R.id.LinCode_ActForgetPassword)));
        // On this second reset's code step, the resend button stays hidden after 61 simulated
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shown(main.findViewById(R.id.BtnNoGetSms_ActForgetPassword)));
        // The login link leaves the reset unfinished and returns to firstTab.
        click(main, R.id.TxtLogin__ActForgetPassword);
        waitFor(() -> tab(MainTabsFragment.firstTab));

        // The first user's new password must log in, which shows thirdTab with that user's name.
        login(main, number, "new5678");
        waitFor(() -> tab(MainTabsFragment.thirdTab));
        assertFalse(tab(MainTabsFragment.firstTab));
        assertEquals("مینا", text(main, R.id.TxtName_FrgProfile));
        assertEquals("T", AppConfig.loginState);
        assertEquals(number, AppConfig.userName);
    }

    /** Sign-up shows the activation step (fifthTab); the SMS code logs in and shows thirdTab. */
    @Test
    public void signUpWithActivationCode() throws Exception {
        activity_main main = openProfile();
        click(main, R.id.TxtSignup_FrLoginFrg1);
        waitFor(() -> tab(MainTabsFragment.secondTab));
        assertFalse(tab(MainTabsFragment.firstTab));

        // newNumber gives a number not yet registered, so sign-up creates a fresh user.
        String number = newNumber();
        signUp(main, "نیما", number, "pass1234");
        waitFor(() -> tab(MainTabsFragment.fifthTab));
        assertFalse(tab(MainTabsFragment.secondTab));
        // The activation step's message names the number the code was sent to.
        assertTrue(text(main, R.id.TxtMsg_FrEncode).contains(number));

        // smsCode reads the code the backend recorded for this number and purpose.
        type(main, R.id.EditTxtUser_FrEncode, smsCode(number, "activation"));
        click(main, R.id.BtnLogin_FrEncode);
        waitFor(() -> tab(MainTabsFragment.thirdTab));
        assertFalse(tab(MainTabsFragment.fifthTab));
        assertEquals("T", AppConfig.loginState);
        assertEquals(number, AppConfig.userName);
        assertEquals("نیما", text(main, R.id.TxtName_FrgProfile));
    }

    /** Refresh logs in by token and fills the views; the update check shows the backend's newer-version message, and closes its dialog on an empty answer; logout returns to firstTab. */
    @Test
    public void refreshUpdateCheckAndLogout() throws Exception {
        // fullName is cleared after login so the profile starts blank and only the refresh can
        // fill it.
        loginAs("رضا");
        AppConfig.fullName = "";
        activity_main main = openProfile();
        assertTrue(tab(MainTabsFragment.thirdTab));
        assertEquals("", text(main, R.id.TxtName_FrgProfile));

        click(main, R.id.RelUpdateAcc_FrgProfile);
        // Asserted right after the click, while the request is still pending, so the state text
        // shows its loading label.
        assertEquals("در حال دریافت", text(main, R.id.TxtStateAcc));
        waitFor(() -> "رضا".equals(text(main, R.id.TxtName_FrgProfile)));
        assertEquals("کاربر عادی", text(main, R.id.TxtStateAcc));
        assertEquals("رضا", AppConfig.fullName);

        click(main, R.id.RelUpdateApp_FrProfile);
        waitFor(() -> latestPopup() != null);
        assertTrue(popupText(R.id.PopupShowMsg_TxtTitle).contains("نسخه ۲ بورس آموز منتشر شد"));
        // catsUrl now points at a backend answering "[]"; the second check must close its dialog
        // rather than leave it open.
        activity_main.catsUrl = brokenBackend(0, "[]");
        click(main, R.id.RelUpdateApp_FrProfile);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Clicking RelTel_FrProfile logs out: loginState becomes "F", userName empty, and firstTab
        // returns.
        click(main, R.id.RelTel_FrProfile);
        waitFor(() -> tab(MainTabsFragment.firstTab));
        assertFalse(tab(MainTabsFragment.thirdTab));
        assertEquals("F", AppConfig.loginState);
        assertEquals("", AppConfig.userName);
    }

    /** Login and sign-up send nothing unless the number has 11 characters and every field is filled. */
    @Test
    public void loginAndSignUpCheckFieldsFirst() throws Exception {
        activity_main main = openProfile();
        String number = newNumber();
        // substring(1) drops the first character, so an 11-character number becomes 10 and fails
        // the length check.
        login(main, number.substring(1), "pass1234");
        assertEquals(WRONG_NUMBER, toast());
        login(main, number, "");
        assertEquals(FILL_ALL, toast());
        signUp(main, "نیما", number.substring(1), "pass1234");
        assertEquals(WRONG_NUMBER, toast());
        signUp(main, "", number, "pass1234");
        assertEquals(FILL_ALL, toast());
        signUp(main, "نیما", number, "");
        assertEquals(FILL_ALL, toast());

        // After settle, nothing has been sent: there is no dialog, no popup and no activation code
        // for the number.
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(latestPopup());
        assertNull(smsCode(number, "activation"));
        assertTrue(tab(MainTabsFragment.firstTab));
    }

    /** Login "E" (signed up, not activated): OK on its popup shows fifthTab and sends a new code; a wrong code shows the backend's message and stays there. */
    @Test
    public void notActivatedLoginAndWrongCode() throws Exception {
        String number = newNumber();
        // The user is created straight at the backend and never activated, so login answers the
        // not-activated case.
        post(wsb + "users/api.php?act=new", "name", "تینا", "user_name", number, "pass", "pass1234", "phone_id", "x");
        activity_main main = openProfile();
        login(main, number, "pass1234");
        waitFor(() -> latestPopup() != null);
        assertTrue(popupText(R.id.PopupShowMsg_TxtTitle).contains("فعال نشده است"));

        // OK on the popup switches to fifthTab and has a new code sent, after which the message
        // names the number.
        latestPopup().getContentView().findViewById(R.id.PopupShowMsg_BtnOk).performClick();
        waitFor(() -> text(main, R.id.TxtMsg_FrEncode).equals("کد فعال سازی دوباره به شماره " + number + " ارسال گردید"));
        assertTrue(tab(MainTabsFragment.fifthTab));
        assertFalse(tab(MainTabsFragment.firstTab));

        // The current popup is kept so that waitFor can detect the one the wrong code brings.
        PopupWindow shown = latestPopup();
        // Prefixing "1" makes the code wrong while keeping the real code inside it.
        type(main, R.id.EditTxtUser_FrEncode, "1" + smsCode(number, "activation"));
        click(main, R.id.BtnLogin_FrEncode);
        waitFor(() -> latestPopup() != shown);
        assertEquals("کد فعال سازی اشتباه است", popupText(R.id.PopupShowMsg_TxtTitle));
        assertTrue(tab(MainTabsFragment.fifthTab));
        assertFalse(tab(MainTabsFragment.thirdTab));
        assertEquals("F", AppConfig.loginState);
    }

    private static activity_main openProfile() throws Exception {
        activity_main main = startMain().get();
        click(main, R.id.frag1);
        // currentTab is whichever step the profile tab holds, so this waits for it whether or not
        // a user is logged in.
        waitFor(() -> tab(MainTabsFragment.currentTab));
        return main;
    }

    private static void login(activity_main main, String number, String pass) {
        type(main, R.id.EditTxtUser_FrLoginFrg1, number);
        type(main, R.id.EditTxtPass_FrLoginFrg1, pass);
        click(main, R.id.BtnLogin_FrLoginFrg1);
    }

    private static void signUp(activity_main main, String name, String number, String pass) {
        type(main, R.id.EditTxtName_ActLogin, name);
        type(main, R.id.EditTxtUser_ActLogin, number);
        type(main, R.id.EditTxtPass_ActLogin, pass);
        click(main, R.id.BtnLogin_ActLogin);
    }

    /**
     * setText fills the field directly, with no key events.
     */
    private static void type(activity_main main, int id, String value) {
        ((EditText) main.findViewById(id)).setText(value);
    }

    private static String text(activity_main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean tab(Fragment f) {
        return f.getView() != null && f.getView().isShown();
    }
}

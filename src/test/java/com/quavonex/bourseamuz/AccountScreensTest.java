/*
 * Drives the login, sign-up, activation and password-reset screens against the backend through
 * AppTestBase helpers, checking both the stored session and which screen starts next. Most tests
 * open activity_login the way the lesson screen's login popup does, so a successful login leads
 * back to that lesson. Success shows as AppConfig.loginState becoming T, with username and token
 * written to the MyPrefers preferences. The rule tests check the reverse: bad input or a failed
 * activation leaves loginState F and keeps or starts the expected screen.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.quavonex.bourseamuz.Other.AppConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountScreensTest extends AppTestBase {

    /** activity_login as activity_show_learn's login popup opens it. */
    private static activity_login openLogin() {
        // refrens ActDetialsVideo marks the lesson screen as the caller. id and des are the values
        // the login test later expects back on the activity_show_learn intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_login.class)
                .putExtra("refrens", "ActDetialsVideo").putExtra("id", "4").putExtra("des", "تحلیل تکنیکال");
        return Robolectric.buildActivity(activity_login.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        // The session is read back from MyPrefers under the keys username and t.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefers", Context.MODE_PRIVATE);
    }

    private static <T extends Activity> T follow(Intent started, Class<T> type) {
        // Fails unless the intent names the expected activity, then builds that activity from the
        // same intent so it sees the same extras.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Job: a registered user logs in on activity_login and is taken back to the lesson. */
    @Test
    public void loginStoresSessionAndReturnsToLesson() throws Exception {
        startMain();
        String number = registeredUser("مریم", "pass1234");
        activity_login login = openLogin();
        type(login, R.id.EditTxtUser_ActLogin, number);
        type(login, R.id.EditTxtPass_ActLogin, "pass1234");
        click(login, R.id.BtnLogin_ActLogin);
        // The login reply arrives asynchronously, so the test waits on the global flag rather than
        // a fixed time.
        waitFor(() -> "T".equals(AppConfig.loginState));

        assertEquals(number, AppConfig.userName);
        assertEquals("مریم", AppConfig.fullName);
        assertEquals(number, prefs().getString("username", ""));
        // The token stored under t must equal the one AppConfig holds in memory.
        assertEquals(AppConfig.token, prefs().getString("t", ""));
        Intent back = nextStarted(login);
        assertEquals(activity_show_learn.class.getName(), back.getComponent().getClassName());
        assertEquals("4", back.getStringExtra("id"));
        assertEquals("تحلیل تکنیکال", back.getStringExtra("des"));
        assertTrue(login.isFinishing());
    }

    /** Job: sign-up on activity_signup opens activity_encode, whose SMS code logs the user in. */
    @Test
    public void signUpThenActivationCodeLogsIn() throws Exception {
        startMain();
        String number = newNumber();
        activity_login login = openLogin();
        click(login, R.id.TxtSignup_ActLogin);
        activity_signup signup = follow(nextStarted(login), activity_signup.class);
        type(signup, R.id.EditTxtName_ActSignup, "رضا");
        type(signup, R.id.EditTxtUser_ActSignup, number);
        type(signup, R.id.EditTxtPass_ActSignup, "secret9");
        click(signup, R.id.BtnLogin_ActSignup);
        // A one-element array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(signup)) != null);

        activity_encode encode = follow(next[0], activity_encode.class);
        // activity_encode's message names the number the code was sent to.
        assertTrue(((TextView) encode.findViewById(R.id.TxtMsg_FrEncode)).getText().toString().contains(number));
        // smsCode gives the code the backend sent to the number, or null when none was sent, as
        // the input-rule test relies on.
        type(encode, R.id.EditTxtUser_FrEncode, smsCode(number, "activation"));
        click(encode, R.id.BtnLogin_FrEncode);
        waitFor(() -> "T".equals(AppConfig.loginState));

        assertEquals(number, AppConfig.userName);
        assertEquals("رضا", AppConfig.fullName);
        assertEquals(number, prefs().getString("username", ""));
        assertEquals(AppConfig.token, prefs().getString("t", ""));
        assertTrue(encode.isFinishing());
    }

    /**
     * Job: activity_forgetpass's three steps with the SMS reset code set a new password; a second tap
     * on confirm before the answer stays at the password step, which has no resend button.
     */
    @Test
    public void passwordResetInThreeStepsThenNewPasswordWorks() throws Exception {
        startMain();
        String number = registeredUser("نگار", "old1234");
        activity_login login = openLogin();
        click(login, R.id.TxtForgetPass_FrLoginFrg1);
        activity_forgetpass reset = follow(nextStarted(login), activity_forgetpass.class);

        type(reset, R.id.EditTxtUser_ActForgetPassword, number);
        click(reset, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> shown(reset.findViewById(R.id.LinCode_ActForgetPassword)));
        type(reset, R.id.EditTxtCode_ActForgetPassword, smsCode(number, "reset"));
        // Two taps in a row: the second is made while the first is still unanswered. The screen
        // must still land on the password step and stay open.
        click(reset, R.id.BtnLogin_ActForgetPassword);
        click(reset, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> shown(reset.findViewById(R.id.LinPass_ActForgetPassword)));
        settle();
        assertFalse(reset.isFinishing());
        // Moves the main looper past the 120 s resend countdown of the code step. The no-SMS
        // button must stay hidden at the password step, so that countdown must no longer be
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertFalse(shown(reset.findViewById(R.id.BtnNoGetSms_ActForgetPassword)));
        type(reset, R.id.EditTxtPass_ActForgetPassword, "new5678");
        click(reset, R.id.BtnLogin_ActForgetPassword);
        waitFor(() -> "رمز ورود جدید با موفقیت ثبت گردید".equals(toast()));

        // On success the reset screen starts activity_login and finishes itself.
        assertEquals(activity_login.class.getName(), nextStarted(reset).getComponent().getClassName());
        assertTrue(reset.isFinishing());
        // The new password is checked by logging in directly against the backend.
        assertTrue(post(wsb + "users/api.php?act=login", "user_name", number, "pass", "new5678", "phone_id", "x").contains("\"login\":\"T\""));
    }

    /** Rule: login and sign-up need an 11-character number and every field; otherwise a toast and no request. */
    @Test
    public void numberLengthAndEmptyFieldsStopLoginAndSignUp() throws Exception {
        startMain();
        String number = registeredUser("سینا", "pass1234");
        activity_login login = openLogin();
        // Dropping the first character turns the 11-character number into 10, which must be
        // refused before any request.
        type(login, R.id.EditTxtUser_ActLogin, number.substring(1));
        type(login, R.id.EditTxtPass_ActLogin, "pass1234");
        click(login, R.id.BtnLogin_ActLogin);
        assertEquals("شماره موبایل خود را صحیح وارد نمایید", toast());
        type(login, R.id.EditTxtUser_ActLogin, number);
        type(login, R.id.EditTxtPass_ActLogin, "");
        click(login, R.id.BtnLogin_ActLogin);
        assertEquals("لطفا تمام بخش را وارد نمایید", toast());

        String fresh = newNumber();
        activity_signup signup = Robolectric.buildActivity(activity_signup.class, new Intent().putExtra("refrens", "ActDetialsVideo")).setup().get();
        type(signup, R.id.EditTxtName_ActSignup, "رضا");
        // Appending a digit gives 12 characters, refused by the same length rule.
        type(signup, R.id.EditTxtUser_ActSignup, fresh + "1");
        type(signup, R.id.EditTxtPass_ActSignup, "secret9");
        click(signup, R.id.BtnLogin_ActSignup);
        assertEquals("شماره موبایل خود را صحیح وارد نمایید", toast());
        type(signup, R.id.EditTxtUser_ActSignup, fresh);
        type(signup, R.id.EditTxtName_ActSignup, "");
        click(signup, R.id.BtnLogin_ActSignup);
        assertEquals("لطفا تمام بخش را وارد نمایید", toast());
        type(signup, R.id.EditTxtName_ActSignup, "رضا");
        type(signup, R.id.EditTxtPass_ActSignup, "");
        click(signup, R.id.BtnLogin_ActSignup);
        assertEquals("لطفا تمام بخش را وارد نمایید", toast());

        settle();
        // No progress dialog, no login, no activation code and no started screen: none of the
        // refused taps reached the backend.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("F", AppConfig.loginState);
        assertNull(smsCode(fresh, "activation"));
        assertNull(nextStarted(signup));
    }

    /** Rule: login reply "E" (not activated) shows the popup whose OK opens activity_encode, which sends a new code and stays open for it. */
    @Test
    public void notActivatedLoginOffersActivationAndResendsCode() throws Exception {
        startMain();
        String number = newNumber();
        // The account is created directly on the backend and never activated, so the login reply
        // is E.
        post(wsb + "users/api.php?act=new", "name", "لیلا", "user_name", number, "pass", "pass1234", "phone_id", "x");
        activity_login login = openLogin();
        type(login, R.id.EditTxtUser_ActLogin, number);
        type(login, R.id.EditTxtPass_ActLogin, "pass1234");
        click(login, R.id.BtnLogin_ActLogin);
        waitFor(() -> latestPopup() != null);

        assertTrue(popupText(R.id.PopupShowMsg_TxtTitle).contains("فعال نشده"));
        assertEquals("F", AppConfig.loginState);
        latestPopup().getContentView().findViewById(R.id.PopupShowMsg_BtnOk).performClick();
        Intent next = nextStarted(login);
        // The resend extra T makes activity_encode ask for a new code as soon as it opens.
        assertEquals("T", next.getStringExtra("resend"));
        assertTrue(login.isFinishing());

        activity_encode encode = follow(next, activity_encode.class);
        Pattern sent = Pattern.compile("SMS " + number + " activation code");
        // Two activation SMS for the number are expected: one from the direct sign-up and one from
        // activity_encode's resend.
        waitFor(() -> sent.matcher(new String(sms.toByteArray(), StandardCharsets.UTF_8)).results().count() == 2);
        waitFor(() -> ((TextView) encode.findViewById(R.id.TxtMsg_FrEncode)).getText().toString().contains("دوباره"));
        assertFalse(encode.isFinishing());
    }

    /** Rule: a wrong activation code shows the backend's message and logs nobody in. */
    @Test
    public void wrongActivationCodeKeepsScreenAndShowsMessage() throws Exception {
        startMain();
        String number = newNumber();
        post(wsb + "users/api.php?act=new", "name", "لیلا", "user_name", number, "pass", "pass1234", "phone_id", "x");
        AppConfig.userName = number; // as activity_signup leaves it before it starts activity_encode
        activity_encode encode = Robolectric.buildActivity(activity_encode.class).setup().get();
        String code = smsCode(number, "activation");
        // Picks a code that surely differs from the real one: 10001 if the real code is 10000,
        // otherwise 10000.
        type(encode, R.id.EditTxtUser_FrEncode, code.equals("10000") ? "10001" : "10000");
        click(encode, R.id.BtnLogin_FrEncode);
        waitFor(() -> latestPopup() != null);

        // The popup shows the backend's message for a wrong code.
        assertEquals("کد فعال سازی اشتباه است", popupText(R.id.PopupShowMsg_TxtTitle));
        assertEquals("F", AppConfig.loginState);
        assertFalse(encode.isFinishing());
    }
}

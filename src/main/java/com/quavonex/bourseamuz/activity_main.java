/*
 * Hosts three bottom-navigation tabs in one container, adding each fragment the first time its tab
 * is chosen and afterwards hiding and showing them, so that each keeps its own view state. Public
 * static fields make the navigation view, fragment manager, toolbar views, endpoint URLs and
 * back-button flag reachable from other classes, and the back button calls CategoriesFragment to
 * return to its category list. Session values held in AppConfig are written to the saved-state
 * bundle and read back on recreation. A right-side drawer offers external links, sharing and
 * support, startup popups are scheduled at the end of onCreate, and a back press closes the drawer
 * first and otherwise needs a second press within two seconds to exit.
 */
package com.quavonex.bourseamuz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavonex.bourseamuz.Other.ApiUrls;
import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.HashSigner;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.fragment.CategoriesFragment;
import com.quavonex.bourseamuz.fragment.FavoritesFragment;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class activity_main extends AppCompatActivity {

    public static BottomNavigationView bottomNavigation;
    /**
     * currentFragment is the fragment now visible in main_container; every tab switch hides it
     * before showing or adding the next one, so it must be reassigned after each switch or the
     * wrong fragment would be hidden next time.
     */
    public static Fragment profileFragment, favoritesFragment, lessonsFragment, currentFragment;

    public static FragmentManager fragmentManager;

    /**
     * Records whether each fragment instance has already been added to the manager, because the
     * fragment manager rejects adding the same instance twice. Lessons starts true because
     * onCreate adds it directly.
     */
    public static boolean profileAdded, favoritesAdded, lessonsAdded;

    private static DrawerLayout drawerLayout;
    private static FrameLayout rightDrawer;

    public static RelativeLayout backButtonLayout, menuButtonLayout;

    public static String usersUrl, ticketsUrl, catsUrl;

    private static TextView toolbarTitle;

    /**
     * Tells the lessons case whether to bring the back button back when the user returns to that
     * tab; the back button's own click clears it.
     */
    public static boolean backButtonVisible;

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at zero,
     * so the first press can never exit, because 0 + 2000 is always below the current time.
     */
    private long lastBackPressTime;

    /**
     * Bundle keys shared by onCreate and onSaveInstanceState, plus the preferences file name used
     * by showStartupMessages. They are assigned only in onCreate, so both of the other methods
     * depend on it having run first.
     */
    private String prefsName, agConfigKey, userNameKey, tosalKey, stateAccKey, loginStateKey, tokenKey, userStateKey, bodyKey, showAccountKey, secretKey;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstance) {

        // The fragments are added again below from the static fields, so the manager is not given
        // the saved state to restore copies of them beside those.
        super.onCreate(null);

        setContentView(R.layout.activity_main);

        prefsName = "MyPrefers";
        agConfigKey = "ag_Config";
        userNameKey = "user_name_Config";
        tosalKey = "tosal_Config";
        stateAccKey = "StateAcc_Config";
        loginStateKey = "LoginState";
        tokenKey = "token_Config";
        userStateKey = "state_user_Config";
        bodyKey = "Body";
        showAccountKey = "StateShowAcc";
        secretKey = "Au47ds54fc2z3q";

        // Reads AppConfig's static session values back from the bundle that onSaveInstanceState
        // wrote, using the same keys. This matters when the process is recreated and those static
        // fields have lost their values.
        if(savedInstance != null) {
            AppConfig.agConfig = savedInstance.getString(agConfigKey);
            AppConfig.userName = savedInstance.getString(userNameKey);
            AppConfig.tosal = savedInstance.getString(tosalKey);
            AppConfig.accountState = savedInstance.getString(stateAccKey);
            AppConfig.loginState = savedInstance.getString(loginStateKey);
            AppConfig.token = savedInstance.getString(tokenKey);
            AppConfig.userState = savedInstance.getString(userStateKey);
            AppConfig.body = savedInstance.getString(bodyKey);
            AppConfig.showAccount = savedInstance.getString(showAccountKey);
            AppConfig.secret = savedInstance.getString(secretKey);
        }
        // Reset on every creation, so a recreated activity starts with the menu button rather than
        // the back button.
        backButtonVisible = false;
        String wsb = getResources().getString(R.string.wsb);

        // Derives the category, user and ticket endpoints from the wsb resource; ticketsUrl is
        // later joined with AppConfig.ticketPath by the ticket screen.
        ApiUrls urls = new ApiUrls(wsb);
        catsUrl = urls.catsUrl();
        usersUrl = urls.usersUrl();
        ticketsUrl = urls.ticketUrl();

        RelativeLayout bourseLayout, shareLayout, supportLayout, moviesLayout;

        bourseLayout    = (RelativeLayout) findViewById(R.id.DrMenu_RelHashtagbourse);
        shareLayout     = (RelativeLayout) findViewById(R.id.DrMenu_RelShare);
        supportLayout   = (RelativeLayout) findViewById(R.id.DrMenu_RelSupport);
        moviesLayout    = (RelativeLayout) findViewById(R.id.DrMenu_RelAriyamovies);

        String Hashmap = getApplicationContext().getResources().getString(R.string.Hashmap);
        // Runs after the bundle restore above, so whatever value was restored for agConfig is
        // replaced here on every creation.
        AppConfig.agConfig = PopupHelper.mobileKey + Hashmap;

        ImageView instagramIcon = (ImageView) findViewById(R.id.DrMenu_ImgInsta);
        TextView networkTxt     = (TextView) findViewById(R.id.DrMenu_TxtNetwork);

        menuButtonLayout        = (RelativeLayout) findViewById(R.id.RelIcMenu_ToolBar);
        backButtonLayout        = (RelativeLayout) findViewById(R.id.RelIcBack_ToolBar);

        drawerLayout            = (DrawerLayout) findViewById(R.id.drawer_layout);
        rightDrawer             = (FrameLayout) findViewById(R.id.right_drawer);

        toolbarTitle            = (TextView) findViewById(R.id.TxtTitle_ToolBar);

        profileFragment = new MainTabsFragment();
        favoritesFragment   = new FavoritesFragment();
        lessonsFragment = new CategoriesFragment();

        HashSigner hashSigner = new HashSigner();
        String apkVersion   = getResources().getString(R.string.appversion);

        hashSigner.signRequest(apkVersion, AppConfig.body);

        // Only the lessons fragment is added at start, so its flag is true and the others stay
        // false until their tabs are first chosen.
        profileAdded    = false;
        favoritesAdded      = false;
        lessonsAdded    = true;

        fragmentManager = getSupportFragmentManager();
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        // The lessons tab is chosen again below, so a saved selection is not restored over it.
        bottomNavigation.setSaveEnabled(false);

        bottomNavigation.inflateMenu(R.menu.bottom_menu);

        // The selection listener is set further down, so this call only marks the lessons tab as
        // selected and runs none of the switch logic; the fragment is therefore added by hand just
        // below.
        bottomNavigation.setSelectedItemId(R.id.frag3);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The tag "3" matches the one used in the frag3 case; the other tabs use "1" and "2".
        fragmentTransaction.add(R.id.main_container, lessonsFragment, "3");
        fragmentTransaction.commit();

        currentFragment = lessonsFragment;

        toolbarTitle.setText("آموزش");

        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // For example, at start lessons is current: choosing profile hides lessons, adds
                // profile and sets profileAdded, and choosing lessons afterwards hides profile and
                // shows lessons again without re-adding it.
                switch (item.getItemId()) {

                    case R.id.frag1:

                        if(!profileAdded) {

                            // Hide and add go in two separate commits; both are queued in order on
                            // the same manager, so the hide is applied before the add.
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.commit();

                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.add(R.id.main_container, profileFragment, "1");
                            fragmentTransaction.commit();

                            profileAdded = true;

                        }
                        else {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(profileFragment);
                            fragmentTransaction.commit();

                        }

                        currentFragment = profileFragment;

                        toolbarTitle.setText("پروفایل");

                        hideKeyboard();

                        // Profile and favorites always show the menu button, because the back
                        // button only belongs to views inside the lessons tab.
                        menuButtonLayout.setVisibility(View.VISIBLE);
                        backButtonLayout.setVisibility(View.GONE);

                        return  true;
                    case R.id.frag2:

                        if(!favoritesAdded) {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.commit();

                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.add(R.id.main_container, favoritesFragment, "2");
                            fragmentTransaction.commit();

                            favoritesAdded = true;

                        }
                        else {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(favoritesFragment);
                            fragmentTransaction.commit();

                        }

                        currentFragment = favoritesFragment;

                        hideKeyboard();

                        toolbarTitle.setText("نشان شده ها");

                        menuButtonLayout.setVisibility(View.VISIBLE);
                        backButtonLayout.setVisibility(View.GONE);

                        return  true;
                    case R.id.frag3:

                        if(!lessonsAdded) {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.commit();

                            fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.add(R.id.main_container, lessonsFragment, "3");
                            fragmentTransaction.commit();

                            lessonsAdded = true;

                        }
                        else {

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.hide(currentFragment);
                            fragmentTransaction.show(lessonsFragment);
                            fragmentTransaction.commit();

                        }

                        currentFragment = lessonsFragment;

                        hideKeyboard();

                        toolbarTitle.setText("آموزش");

                        // When the flag is false the buttons keep whatever the previous tab set,
                        // which is menu visible and back hidden.
                        if(backButtonVisible) {
                            menuButtonLayout.setVisibility(View.GONE);
                            backButtonLayout.setVisibility(View.VISIBLE);
                        }

                        return  true;

                }

                // Any other item id is not handled, and returning false tells the view not to
                // select it.
                return false;
            }
        });

        // With a reselection listener set, tapping the tab that is already selected calls this
        // listener instead of the selection listener, so the current fragment is not hidden and
        // shown again and its toolbar state is kept.
        bottomNavigation.setOnNavigationItemReselectedListener(item -> {});

        menuButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideKeyboard();

                drawerLayout.openDrawer(rightDrawer);

            }
        });

        // Takes the lessons tab from an inner view back to its category list: it restores the
        // title and menu button, and clears backButtonVisible so that a later switch to the
        // lessons tab does not bring the back button back.
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setToolbarTitle("آموزش");

                menuButtonLayout.setVisibility(View.VISIBLE);
                backButtonLayout.setVisibility(View.GONE);

                backButtonVisible = false;

                hideKeyboard();

                CategoriesFragment.showCategoryList();

            }
        });

        // Defaults the value so that showAccount is never null once onCreate has run.
        if(AppConfig.showAccount == null)
            AppConfig.showAccount = "F";

        bourseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(getResources().getString(R.string.Hashtag
                )));

                startActivity(i);
            }
        });

        moviesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse(getResources().getString(R.string.aryamovies
                )));

                startActivity(i);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any failure while building or launching the share chooser is swallowed, and the
                // tap simply does nothing.
                try {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                    sharingIntent.setType("text/plain");

                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

                    String shareBody = "\n" + getResources().getString(R.string.ShareMsg) + "\n\n";

                    shareBody += getResources().getString(R.string.ShareLink) + "\n\n";

                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                    startActivity(Intent.createChooser(sharingIntent, "انتخاب کنید"));
                }
                catch (Exception ex) {

                }
            }
        });

        supportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A missing login state counts as "F". Only "T" opens the tickets list; any other
                // value shows a popup with the support message and a contact link anchored to the
                // support row.
                if(AppConfig.loginState == null) {
                    AppConfig.loginState = "F";
                }

                if(AppConfig.loginState.equals("T")) {

                    Intent ticketsIntent = new Intent(activity_main.this, activity_tikets.class);

                    startActivity(ticketsIntent);

                }
                else {

                    String showPopupText = getResources().getString(R.string.MsgSupport1);

                    showPopupText += "<br><a href=\"https://t.me/example_support\">example_support</a>";

                    PopupHelper.showWebMessagePopup(activity_main.this, supportLayout, showPopupText);

                }


            }
        });

        instagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);

                i.setData(Uri.parse("https://www.instagram.com/example.account/"));

                startActivity(i);

            }
        });

        // Wrapped so that a failure while scheduling the startup popups cannot abort onCreate.
        try {
            showStartupMessages(this);
        }
        catch (Exception tempEx) {
            tempEx.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        // The super call saves the framework's own state first; the session values are then added
        // under the same keys that onCreate reads.
        super.onSaveInstanceState(outInstanceState);

        outInstanceState.putString(agConfigKey, AppConfig.agConfig);
        outInstanceState.putString(userNameKey, AppConfig.userName);
        outInstanceState.putString(tosalKey, AppConfig.tosal);
        outInstanceState.putString(stateAccKey, AppConfig.accountState);
        outInstanceState.putString(loginStateKey, AppConfig.loginState);
        outInstanceState.putString(tokenKey, AppConfig.token);
        outInstanceState.putString(userStateKey, AppConfig.userState);
        outInstanceState.putString(bodyKey, AppConfig.body);
        outInstanceState.putString(showAccountKey, AppConfig.showAccount);
        outInstanceState.putString(secretKey, AppConfig.secret);

    }

    // Shows the server message once per message id, and the first-run notice once
    private void showStartupMessages(Context context) {

        try {
            boolean showServerMessage = false, showFirstRunNotice = false;

            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);


            String currentMsgid = "";

            // For example, with "5" stored and AppConfig.msgId "6", the id "6" is stored and the
            // message is shown; on the next launch both are "6", so it is skipped. A null msgId
            // throws here, and the outer catch then shows nothing.
            if (preferences.contains("msgid")) {

                currentMsgid = preferences.getString("msgid", null);

                if (AppConfig.msgId.equals(currentMsgid)) {

                    showServerMessage = false;

                } else {

                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("msgid", AppConfig.msgId);

                    // apply writes to disk in the background, but the preferences object in memory
                    // sees the new value at once.
                    editor.apply();

                    showServerMessage = true;

                }

            } else {

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("msgid", AppConfig.msgId);

                editor.apply();

                showServerMessage = true;
            }

            // Only whether the key exists matters; the stored "false" is never read, so the notice
            // shows once per installation of these preferences.
            if (!preferences.contains("avalinejra")) {

                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("avalinejra", "false");

                editor.apply();

                showFirstRunNotice = true;
            }

            if (showServerMessage) {

                // Handler() binds to the looper of the calling thread, the main thread here. The
                // server message runs after 900 ms, so it comes after the first-run notice posted
                // at 700 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            // Texts of zero or one character show nothing; a null text throws and
                            // is caught just below.
                            if (AppConfig.msgText.length() > 1) {

                                PopupHelper.showWebMessagePopup(context, bottomNavigation, AppConfig.msgText);

                            }

                        } catch (Exception tempEx) {
                            tempEx.printStackTrace();
                        }

                    }
                }, 900);

            }

            if (showFirstRunNotice) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            if (AppConfig.avalineText.length() > 1) {

                                PopupHelper.showWebMessagePopup(context, bottomNavigation, AppConfig.avalineText);

                            }

                        } catch (Exception tempEx) {
                            tempEx.printStackTrace();
                        }

                    }
                }, 700);

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Static so that other classes can change the title; it uses the view found in onCreate, so
     * calling it before onCreate throws a NullPointerException.
     */
    public static void setToolbarTitle(String title) {
        toolbarTitle.setText(title);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The token of any view attached to this window works here; bottomNavigation is used
        // because it always exists in this layout.
        imm.hideSoftInputFromWindow(bottomNavigation.getWindowToken(), 0);

    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press and resets nothing else, so the two-second exit
        // window is unaffected.
        if(drawerLayout.isDrawerOpen(rightDrawer)) {
            drawerLayout.closeDrawer(rightDrawer);
            return;
        }

        // For example, a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms
        // exits because 12000 is greater than 11500; a press at 12500 ms would show the toast
        // again and store the new time.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        }

        Toast.makeText(getBaseContext(), "به منظور خروج دوباره کلیک کنید", Toast.LENGTH_SHORT).show();

        lastBackPressTime = System.currentTimeMillis();

    }

}

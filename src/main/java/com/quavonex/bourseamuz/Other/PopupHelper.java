package com.quavonex.bourseamuz.Other;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_encode;
import com.quavonex.bourseamuz.fragment.AppUtils;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;

/**
 * The message popups of the app, all on layout popup_show_msg, and small helpers the screens
 * share.
 */
public class PopupHelper {

    // Joined with R.string.Hashmap into AppConfig.agConfig, which requests send as "ag"
    public static final String mobileKey = "android-";

    /**
     * Shows msg as plain text. OK only closes the popup.
     */
    public static void showMessagePopup(Context context, View view, String msg) {
        showPopup(context, view, msg, null);
    }

    /**
     * Shows html with its links clickable.
     */
    public static void showWebMessagePopup(Context context, View view, String html) {
        PopupWindow popupWindow = showPopup(context, view, "", null);
        TextView title = popupWindow.getContentView().findViewById(R.id.PopupShowMsg_TxtTitle);
        title.setText(Html.fromHtml(html));
        title.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Login reply "E" on activity_login: OK opens activity_encode, which sends a new activation
     * code for AppConfig.userName.
     */
    public static void showEncodeDialog(final Context context, View view, String msg) {
        showPopup(context, view, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, activity_encode.class);
                intent.putExtra("resend", "T");
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Login reply "E" on the profile tab: OK shows the activation step, fifthTab, and sends a new
     * activation code for AppConfig.userName.
     */
    public static void showActivationDialog(final Context context, View view, String msg) {
        showPopup(context, view, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.hide(MainTabsFragment.currentTab);
                transaction.show(MainTabsFragment.fifthTab);
                transaction.commit();
                MainTabsFragment.currentTab = MainTabsFragment.fifthTab;

                AppUtils.activationText.setText("کد فعال سازی به شماره " + AppConfig.userName + " ارسال گردید");
                AppUtils.resendCode(context);
            }
        });
    }

    /**
     * The page that activity_show_learn's WebView shows around a lesson description.
     */
    public static String wrapHtml(String body) {
        return "<html dir=\"rtl\"><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    /**
     * true when the app may write to storage. Otherwise the permission is asked for and the
     * caller waits for the next tap.
     */
    public static boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    // OK runs onOk, when given, and closes the popup
    private static PopupWindow showPopup(Context context, View view, String msg, final View.OnClickListener onOk) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.popup_show_msg, null);

        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.update();

        Button btnOk = layout.findViewById(R.id.PopupShowMsg_BtnOk);
        TextView title = layout.findViewById(R.id.PopupShowMsg_TxtTitle);
        title.setText(msg);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                if (onOk != null) {
                    onOk.onClick(v);
                }
            }
        });

        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        return popupWindow;
    }
}

/*
 * Hosts five tab fragments inside main_containerFrg1, using the activity's support fragment
 * manager; the tabs are held in static fields and created once when the class loads. On each view
 * creation it adds, hidden, any tab not yet added. It then hides whichever tab currentTab holds
 * and shows thirdTab when the login state is "T", or firstTab otherwise. Other classes switch tabs
 * through the static fragmentManager and currentTab, so this view must be created before they use
 * them.
 */
package com.quavonex.bourseamuz.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.R;

public class MainTabsFragment extends Fragment {
    /**
     * Set in onCreateView to the activity's support manager, not this fragment's child manager; it
     * is null until then.
     */
    public static FragmentManager fragmentManager;
    public static Fragment firstTab = new LoginFragment();
    public static Fragment secondTab = new SignupFragment();
    public static Fragment thirdTab = new ProfileFragment();
    public static Fragment fourthTab = new FourthTabFragment();
    public static Fragment fifthTab = new AppUtils();

    /**
     * Starts as secondTab, so the first onCreateView hides that tab before showing the chosen one.
     */
    public static Fragment currentTab = secondTab;

    private String prefsName = "MyPrefers";

//region OnCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_1, container, false);
        fragmentManager = ((AppCompatActivity)getActivity()).getSupportFragmentManager();

        // isAdded keeps a later onCreateView from adding the same instance again. Each tab gets
        // its own tag: secondTab is tagged "1" and firstTab "2".
        if (!secondTab.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_containerFrg1, secondTab, "1");
            transaction.hide(secondTab);
            transaction.commit();
        }

        if (!firstTab.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_containerFrg1, firstTab, "2");
            transaction.hide(firstTab);
            transaction.commit();
        }


        if (!thirdTab.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_containerFrg1, thirdTab, "3");
            transaction.hide(thirdTab);
            transaction.commit();
        }

        if (!fourthTab.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_containerFrg1, fourthTab, "4");
            transaction.hide(fourthTab);
            transaction.commit();
        }

        if (!fifthTab.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_containerFrg1, fifthTab, "5");
            transaction.hide(fifthTab);
            transaction.commit();
        }

        getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Hides whatever currentTab holds, which may be a tab another class selected, and then
        // records the newly shown tab there.
        if (AppConfig.loginState.equals("T")) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(currentTab);
            transaction.show(thirdTab);
            transaction.commit();

            currentTab = thirdTab;
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.hide(currentTab);
            transaction.show(firstTab);
            transaction.commit();

            currentTab = firstTab;
        }

        return view;
    }

//endregion
}

/*
 * Keeps the ordered list of licensing pages for a FragmentStatePagerAdapter and lets callers swap
 * single pages in place. createLicenseFragments builds the page set. The other methods replace one
 * page at a fixed index or reduce the list to a single error page, and each calls
 * notifyDataSetChanged so the pager rebuilds.
 */
package com.pelvaria.ares;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvaria.licensing.ui.LicenseAccountEnabled;
import com.pelvaria.licensing.ui.LicenseAccountFragment;
import com.pelvaria.licensing.ui.LicenseAccountRegister;
import com.pelvaria.licensing.ui.LicenseAccountRegisterDetailsPageOne;
import com.pelvaria.licensing.ui.LicenseAccountRegisterDetailsPageTwo;
import com.pelvaria.licensing.ui.LicenseActivationFragment;
import com.pelvaria.licensing.ui.LicenseErrorFragment;
import com.pelvaria.licensing.ui.LicenseProductKeyFragment;
import com.pelvaria.licensing.ui.LicenseSuccessFragment;
import com.pelvaria.licensing.ui.LicenseWelcomeTrialFragment;
import com.pelvaria.licensing.ui.WelcomeFragment;

import java.util.ArrayList;

public class FragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Backing list for getItem and getCount; pages are addressed by fixed positions, so what an
     * index means depends on the layout createLicenseFragments built.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public FragmentPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int arg0) {
        // Out-of-range positions return null instead of throwing.
        if (arg0 >= 0 && arg0 < mFragments.size()) {
            return mFragments.get(arg0);
        }
        return null;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop every existing page on each notifyDataSetChanged, so
        // a fragment replaced at the same index is actually recreated rather than the old page
        // being reused.
        return POSITION_NONE;
    }

    public void createLicenseFragments() {
        mFragments.clear();
        // When getProduct() returns 5, the activation and account pages are left out, giving three
        // pages; otherwise there are five: activation, welcome, account, product key, success.
        if (CFxApplication.GetApplication().getProduct() != 5) {
            mFragments.add(new LicenseActivationFragment());
        }
        mFragments.add(new WelcomeFragment());
        if (CFxApplication.GetApplication().getProduct() != 5) {
            mFragments.add(new LicenseAccountFragment());
        }
        mFragments.add(new LicenseProductKeyFragment());
        mFragments.add(new LicenseSuccessFragment());
        notifyDataSetChanged();
    }

    public void createLicenseFragmentsForLogin() {
        // Replaces position 2, the account page in the five-page layout. The list must hold at
        // least three pages, so after createLicenseErrorFragment leaves one page, remove(2) throws
        // IndexOutOfBoundsException.
        mFragments.remove(2);
        mFragments.add(2,new LicenseAccountFragment());
        notifyDataSetChanged();
    }

    public void createLicenseFragmentsForRegister() {
        mFragments.remove(2);
        mFragments.add(2,new LicenseAccountRegister());
        notifyDataSetChanged();
    }

    public void createLicenseFragmentsForRegisterDetailsPageOne() {
        mFragments.remove(2);
        mFragments.add(2,new LicenseAccountRegisterDetailsPageOne());
        notifyDataSetChanged();
    }

    public void createLicenseFragmentsForAccountEnabledPage() {
        mFragments.remove(2);
        mFragments.add(2,new LicenseAccountEnabled());
        notifyDataSetChanged();
    }

    public void createLicenseFragmentsForRegisterDetailsPageTwo() {
        mFragments.remove(2);
        mFragments.add(2,new LicenseAccountRegisterDetailsPageTwo());
        notifyDataSetChanged();
    }

    // change to welcome trial licensing page
    public void createFragmentWelcomeTrial() {
        // Position 0 holds the activation page in the five-page layout.
        mFragments.remove(0);
        mFragments.add(0,new LicenseWelcomeTrialFragment());
        notifyDataSetChanged();
    }

    // show the welcome screen
    public void createWelcomeFragment() {
        mFragments.remove(1);
        mFragments.add(1,new WelcomeFragment());
        notifyDataSetChanged();
    }

    public void createLicenseErrorFragment(int oldFragment, String msg) {
        // Discards every page, so the pager shows only the error page, and the fixed-index methods
        // above need createLicenseFragments to run again first.
        mFragments.clear();
        mFragments.add(new LicenseErrorFragment(oldFragment, msg));
        notifyDataSetChanged();
    }
}

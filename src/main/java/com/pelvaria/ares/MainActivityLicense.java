/*
 * Runs a licensing wizard as numbered ActionBar tabs over a non-swipeable ViewPager whose pages
 * come from FragmentPageAdapter. Child fragments drive it through the communicator callbacks: they
 * switch pages with UpdateFragment, swap the account sub-page, and leave credentials and form data
 * in fields for later pages to read back. onCreate builds the tab titles, adapter and page
 * listener, then calls Initialize to create the fragments and tabs. An error replaces every tab
 * with one error tab, and the back key uses pageNo, mAccountFragment and mLastFragment to rebuild
 * the tabs or step back a page. ActivationSuccess stores the license string, posts
 * ValidLicenseEvent and jumps to the success page.
 */
package com.pelvaria.ares;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelvaria.licensing.api.bus.BusProvider;
import com.pelvaria.licensing.api.bus.events.ValidLicenseEvent;
import com.pelvaria.licensing.ui.ForgotPasswordDialog;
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
import com.pelvaria.licensing.ui.LoadingDialog;
import com.pelvaria.licensing.ui.WelcomeFragment;
import com.pelvaria.licensing.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivityLicense extends FragmentActivity implements
		WelcomeFragment.Communicator,
		LicenseAccountFragment.CommunicatorAccount,
		LicenseActivationFragment.CommunicatorActivation,
		LicenseAccountRegister.CommunicatorRegister,
		LicenseErrorFragment.CommunicatorError,
		LicenseProductKeyFragment.CommunicatorProductKey,
		LicenseAccountEnabled.CommunicatorAccountEnabled,
		LicenseAccountRegisterDetailsPageOne.CommunicatorRegisterDetailsPageOne,
		LicenseAccountRegisterDetailsPageTwo.CommunicatorRegisterDetailsPageTwo,
		ForgotPasswordDialog.CommunicatorResetPW,
		LicenseWelcomeTrialFragment.CommunicatorWelcomeTrial,
		LicenseSuccessFragment.CommunicatorSuccess, ActionBar.TabListener {
	ActionBar actionbar;
	private NonSwipeableViewPager viewpager;
	FragmentPageAdapter ft;
	/**
	 * Tab titles by page position; the page listener and Initialize read mTabNames.get(i) for
	 * every i below ft.getCount(), so this list needs at least as many entries as the adapter has
	 * pages.
	 */
	List<String> mTabNames;

	/**
	 * Last page reported by a fragment through sendDataToActivity; pressing back on the error tab
	 * rebuilds the tabs and returns to this page.
	 */
	int pageNo;

	// define variable to check if tab was selected by touch or not

	boolean bOnTabSelectedOnTap = true;
	/**
	 * While false, page 2 is labelled with the sign-in string instead of its entry in mTabNames,
	 * unless the product is 5.
	 */
	boolean m_bRegisterPageTouched = false;
	boolean m_bRequestForActivateFull = false;
	LoadingDialog mLoadingDialog;

	/**
	 * Which account sub-page is shown on page 2; the back key walks ENABLED to DETAILS2 to
	 * DETAILS1 to REGISTER, then leaves page 2.
	 */
	public static enum AccountFragment {
		LOGIN, REGISTER, DETAILS1, DETAILS2, ENABLED
	};

	String mEmail;
	String mPassword;
	String[] mAccountDetails1;
	boolean mAccountComplete = false;
	AccountFragment mAccountFragment;
	
	CFxLicenseAccountRegisterData LicenseAccRegData;
	CFxLicenseAccountRegisterDetailsPageOneData LicenseAccRegDetailsPageOneData;
	CFxLicenseAccountRegisterDetailsPageTwoData LicenseAccRegDetailsPageTwoData;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabNames = new ArrayList<String>();
		mTabNames.add(getResources().getString(
				R.string.licensing_tab_welcome));
		// Product 5 gets only welcome, product key and success, three tabs; every other product
		// also gets account and register, five tabs.
		if (CFxApplication.GetApplication().getProduct() != 5) {
			mTabNames.add(getResources().getString(
					R.string.licensing_tab_account));
			mTabNames.add(getResources().getString(
					R.string.licensing_tab_register));
		}
		mTabNames.add(getResources().getString(
				R.string.licensing_tab_productkey));
		mTabNames.add(getResources().getString(
				R.string.licensing_tab_success));

		setContentView(R.layout.activity_main_activity_license);

		viewpager = (NonSwipeableViewPager) findViewById(R.id.nonswiperpager);

		ft = new FragmentPageAdapter(getSupportFragmentManager());
		LicenseAccRegData = new CFxLicenseAccountRegisterData();
		LicenseAccRegDetailsPageOneData = new CFxLicenseAccountRegisterDetailsPageOneData();
		LicenseAccRegDetailsPageTwoData = new CFxLicenseAccountRegisterDetailsPageTwoData();

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		actionbar = getActionBar();
		viewpager.setAdapter(ft);
		actionbar
				.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Only the selected tab shows "number - name"; the others show just their number,
				// e.g. selecting page 1 gives "1", then "2 - " plus mTabNames.get(1), then "3" and
				// so on.
				for (int i = 0; i < ft.getCount(); i++) {
					String sText = Integer.toString(i + 1);
					if (i == arg0) {

						if (arg0 == 2
								&& !MainActivityLicense.this.m_bRegisterPageTouched && 
								CFxApplication.GetApplication().getProduct() != 5) {
							sText = sText
									+ " - "
									+ getResources().getString(
											R.string.licensing_tab_signin);
						} else {
							sText = sText + " - " + mTabNames.get(i);
						}
					}
					MainActivityLicense.this.actionbar.getTabAt(i).setText(
							sText);
				}
				// Keeps the ActionBar selection in step with the pager when the page changes in
				// code.
				MainActivityLicense.this.actionbar.setSelectedNavigationItem(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		Initialize(0);

	}

	@Override
	public void Initialize(int iTabItem) {
		// Re-creates the pages and tabs from scratch and resets mAccountFragment to LOGIN, so a
		// caller that needs another account sub-page must call the matching Create method
		// afterwards, as onKeyDown does.
		ft.createLicenseFragments();
		LicensingAndroidUtils license = LicensingAndroidUtils.getInstance();

		LicensingAndroidUtils.LicenseType licType = license.getLicenseType();
		// A trial or any expired license also gets the trial welcome fragment.
		if (licType == LicensingAndroidUtils.LicenseType.TRIAL || license.isExpiredTrial() ||license.isExpiredFull()) {
			ft.createFragmentWelcomeTrial();
			
		}

		actionbar.removeAllTabs();
		for (int i = 0; i < ft.getCount(); i++) {
			String sText = Integer.toString(i + 1);
			if (i == iTabItem) {
				sText = sText + " - " + mTabNames.get(i);
			}

			actionbar
					.addTab(actionbar
							.newTab()
							.setText(sText)
							.setTabListener(this));
			actionbar.getTabAt(i).getCustomView();

		}
		viewpager.setCurrentItem(iTabItem);
		mAccountFragment = AccountFragment.LOGIN;
		
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Page shown before the most recent UpdateFragment; the back key returns to it.
	 */
	int mLastFragment = 0;
	@Override
	public void UpdateFragment(int page) {
		// Page numbers at or past the adapter count are ignored, so a call never moves the pager
		// out of range.
		if (page < ft.getCount()) {
			// Recorded before the move, so it holds the page being left.
			mLastFragment = viewpager.getCurrentItem();
			bOnTabSelectedOnTap = false;

			int SelPos = actionbar.getSelectedNavigationIndex();
			SelPos = page;
			actionbar.setSelectedNavigationItem(SelPos);

			viewpager.setCurrentItem(SelPos);
		}

	}

	@Override
	public void CreateLicenseLoginFragment() {
		ft.createLicenseFragmentsForLogin();
		mAccountFragment = AccountFragment.LOGIN;
	}

	@Override
	public void CreateLicenseRegisterFragment() {
		ft.createLicenseFragmentsForRegister();
		mAccountFragment = AccountFragment.REGISTER;
	}

	@Override
	public void CreateLicenseAccountDetailsPageOne() {
		ft.createLicenseFragmentsForRegisterDetailsPageOne();
		mAccountFragment = AccountFragment.DETAILS1;
	}

	@Override
	public void CreateLicenseAccountDetailsPageTwo() {
		ft.createLicenseFragmentsForRegisterDetailsPageTwo();
		mAccountFragment = AccountFragment.DETAILS2;
	}

	@Override
	public void CreateLicenseAccountEnabledPage() {
		ft.createLicenseFragmentsForAccountEnabledPage();
		mAccountFragment = AccountFragment.ENABLED;
	}

	@Override
	public void CreateWelcomeFragment() {
		ft.createWelcomeFragment();

	}

	@Override
	public void RegisterPageTouched(boolean registerPage) {
		m_bRegisterPageTouched = registerPage;

	}

	@Override
	public void setRequestForActivateFull(boolean bActivateFull) {
		m_bRequestForActivateFull = bActivateFull;

	}

	@Override
	public boolean getRequestForActivationFull() {
		return m_bRequestForActivateFull;

	}

	@Override
	public void showErrorFragment(String msg) {
		// Nothing happens when the adapter has at most one page.
		if (ft.getCount() > 1) {
			try {
				bOnTabSelectedOnTap = false;
				// The error fragment gets the page index it replaces.
				ft.createLicenseErrorFragment(viewpager.getCurrentItem(), msg);

				// Leaves a single tab; onKeyDown later detects the error state by comparing the
				// selected tab's text with "Error".
				actionbar.removeAllTabs();

				actionbar.addTab(actionbar
						.newTab()
						.setText(getResources().getString(R.string.licensing_tab_error))
						.setTabListener(this));
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void showLoadingDialog() {
		mLoadingDialog = new LoadingDialog();
		// Not cancelable, so the user cannot dismiss it while a request runs; the "loading" tag is
		// how dismissLoadingDialog finds it again.
		mLoadingDialog.setCancelable(false);
		mLoadingDialog.show(getFragmentManager(), "loading");
	}

	@Override
	public void dismissLoadingDialog() {
		// Looked up by tag rather than through mLoadingDialog, and dismissal is skipped when no
		// such dialog is showing.
		DialogFragment dialog = (DialogFragment) getFragmentManager()
				.findFragmentByTag("loading");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void setMailAndPassword(String sEmail, String sPassword) {
		mEmail = sEmail;
		mPassword = sPassword;
	}

	@Override
	public String getEMail() {
		return mEmail;
	}

	@Override
	public String getPassword() {
		return mPassword;
	}

	@Override
	public void setAccountDetails1(String compName, String compWebSite,
			String department, String phone, String fax) {
		// Array order is fixed: company name, website, department, phone, fax; getAccountDetails1
		// returns it in the same order, and null before the first call.
		mAccountDetails1 = new String[] { compName, compWebSite, department,
				phone, fax };
	}

	@Override
	public String[] getAccountDetails1() {
		return mAccountDetails1;
	}

	public boolean isAccountComplete() {
		return mAccountComplete;
	}

	@Override
	public void showForgotPasswordDlg() {
		DialogFragment dlg = new ForgotPasswordDialog();
		dlg.show(getFragmentManager(), "forgotPw");
	}

	@Override
	public AccountFragment getAccountFragment() {
		return mAccountFragment;

	}

	@Override
	public void ActivationSuccess(String slicenseString, boolean bFull) {
		// The dialog is closed first so that the success page or the error page is not left
		// covered by it.
		dismissLoadingDialog();
		boolean valid = LicensingAndroidUtils.getInstance().setLicenseString(
				slicenseString);
		// A license string that setLicenseString rejects ends on the error tab with the
		// signature-validation message.
		if (valid) {
			BusProvider.getInstance().post(new ValidLicenseEvent());
			if (bFull) {
				SharedPreferences preferences = CFxApplication
						.GetApplication()
						.getSharedPreferences(
								CFxApplication.GetApplication().GetPackageName()
										+ ".LICENSE", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// commit writes synchronously, so the stored value is in place before checkLicense
				// runs below.
				editor.putInt("remainingDays", Integer.MIN_VALUE);
				editor.commit();
				LicensingAndroidUtils license = LicensingAndroidUtils
						.getInstance();
				
				license.checkLicense();
				// The product-key-expired flag is cleared only when the re-check yields a FULL
				// license.
				if(license.getLicenseType() == LicensingAndroidUtils.LicenseType.FULL) {
					license.setProductKeyExpired(false);
				}
				
				// An expired full license still ends on the success page, after the toast.
				if(license.isExpiredFull()){
					Toast.makeText(this,
							R.string.licensing_welcome_simple_mode2,
							Toast.LENGTH_LONG).show();
				}
				gotoSuccessFragment();
			} else {
				LicensingAndroidUtils license = LicensingAndroidUtils
						.getInstance();
				
				license.checkLicense();
				// The trial path also reaches the success page whether or not the toast is shown.
				if (license.isExpiredTrial()) {
					Toast.makeText(this,
							R.string.licensing_welcome_simple_mode,
							Toast.LENGTH_LONG).show();
				}
					gotoSuccessFragment();

			}
		} else {
			showErrorFragment(getResources().getString(
					R.string.licensing_tab_error)
					+ ": "
					+ getResources().getString(
							R.string.licensing_error_validation_signature));
			
		}

	}

	public void gotoSuccessFragment() {
		// The success page is index 2 among the three tabs of product 5 and index 4 among the five
		// tabs of other products.
		if (CFxApplication.GetApplication().getProduct() == 5) {
			UpdateFragment(2);
		} else {
			UpdateFragment(4);
		}
	}

	@Override
	public void sendDataToActivity(int page) {
		pageNo = page;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Only the back key is handled here; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			int tabPos;
			// Retrieves the currently selected tab
			tabPos = viewpager.getCurrentItem();

			if (tabPos == 0) {
				AccountFragment lastAccountTab = AccountFragment.LOGIN;
				
				// On page 0 the selected tab's text separates the error state from the welcome
				// page.
				if (actionbar.getSelectedTab()
						.getText().toString().compareToIgnoreCase("Error") == 0) {
					// rebuild the tabs and return to the page that showed the error
					if (pageNo == 2)
						lastAccountTab = getAccountFragment();
					Initialize(pageNo);

					if (pageNo == 2) {
						if (lastAccountTab == AccountFragment.REGISTER)
							CreateLicenseRegisterFragment();
						else if (lastAccountTab == AccountFragment.DETAILS1)
							CreateLicenseAccountDetailsPageOne();
						else if (lastAccountTab == AccountFragment.DETAILS2)
							CreateLicenseAccountDetailsPageTwo();
						else if (lastAccountTab == AccountFragment.ENABLED)
							CreateLicenseAccountEnabledPage();
					}
					// Returning false after rebuilding reports the back key as not consumed.
					ret = false;
				} else {
					// leave the licensing screen
					setResult(1);
					finish();
					ret = super.onKeyDown(keyCode, event);
				}
			} else if (tabPos == 2) {
				actionbar.getSelectedTab().getText().toString();
				AccountFragment AccFrag = getAccountFragment();

				// Each account sub-page steps back one sub-page and stays on page 2, e.g. DETAILS2
				// gives DETAILS1.
				if (AccFrag == AccountFragment.DETAILS1) {
					CreateLicenseRegisterFragment();
				} else if (AccFrag == AccountFragment.DETAILS2) {
					CreateLicenseAccountDetailsPageOne();
				} else if (AccFrag == AccountFragment.ENABLED) {
					CreateLicenseAccountDetailsPageTwo();
				} else if (AccFrag == AccountFragment.REGISTER
						|| AccFrag == AccountFragment.LOGIN) {
					// From LOGIN or REGISTER, back leaves page 2 for page 1.
					mLastFragment = 1;

				}
					tabPos = mLastFragment;
					UpdateFragment(tabPos);
					if (mLastFragment > tabPos)
						mLastFragment = tabPos - 1;
			} else if (tabPos == 3) {
				AccountFragment AccFrag = getAccountFragment();
				// With ENABLED or LOGIN the sub-page is re-created and back goes to page 2;
				// otherwise it returns to mLastFragment unchanged.
				if (AccFrag == AccountFragment.ENABLED) {
					CreateLicenseAccountEnabledPage();
					mLastFragment = 2;
				} else if (AccFrag == AccountFragment.LOGIN) {

					CreateLicenseLoginFragment();
					mLastFragment = 2;

				} 
					tabPos = mLastFragment;
					UpdateFragment(tabPos);
					if (mLastFragment > tabPos)
						mLastFragment = tabPos - 1;
			} else {
				// Every other page returns to the page shown before the last UpdateFragment.
				UpdateFragment(mLastFragment);
			}
			
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public CFxLicenseAccountRegisterData getAccountRegisterData() {
		return LicenseAccRegData;
	}
	
	@Override
	public void setAccountRegisterData(CFxLicenseAccountRegisterData licAccRegData) {
		LicenseAccRegData = licAccRegData;
	}
	@Override
	public CFxLicenseAccountRegisterDetailsPageOneData getAccountRegisterDetailsPageOneData() {
		return LicenseAccRegDetailsPageOneData;
	}
	
	@Override
	public void setAccountRegisterDetailsPageOneData(CFxLicenseAccountRegisterDetailsPageOneData licAccRegDetailsPageOneData) {
		LicenseAccRegDetailsPageOneData = licAccRegDetailsPageOneData;
	}
	@Override
	public CFxLicenseAccountRegisterDetailsPageTwoData getAccountRegisterDetailsPageTwoData() {
		return LicenseAccRegDetailsPageTwoData;
	}
	
	@Override
	public void setAccountRegisterDetailsPageTwoData(CFxLicenseAccountRegisterDetailsPageTwoData licAccRegDetailsPageTwoData) {
		LicenseAccRegDetailsPageTwoData = licAccRegDetailsPageTwoData;
	}
}

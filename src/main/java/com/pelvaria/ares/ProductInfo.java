/*
 * Offers a subscription in a dialog-sized window. The heading and description use the app name,
 * and the price comes from the billing object's monthly price. There are a cancel button and
 * underlined terms and privacy links. Subscribing opens ConfirmSubscription for a result under
 * request code 100003. A confirmed result is passed back to this activity's caller with RESULT_OK,
 * and the screen closes.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/* An activity offering a subscription */
public class ProductInfo extends CFxActivity
{
	private static String TAG = "ProductInfo";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.license_product_info );

		if(!CFxApplication.GetApplication().IsInitialized())
		{
			finish();
			return;
		}
		
		Resources res = getResources();
		String head = String.format( res.getString(R.string.licensing_iap_head), res.getString(R.string.app_name) );
	    TextView tvHead = findViewById(R.id.tvHead);
	    tvHead.setText( head );
		
	    String descr1 = String.format( res.getString(R.string.licensing_iap_descr1), res.getString(R.string.app_name) );
	    TextView tvDescr1 = findViewById(R.id.tvDescr1);
	    // Converting the HTML to a String keeps only the plain text and drops any styling.
	    tvDescr1.setText( Html.fromHtml( descr1 ).toString() );    
		
		//set price text
		String monthly = String.format( res.getString(R.string.licensing_iap_monthly_price), LicensingAndroidUtils.getInstance().GetBilling().getMonthlyPrice());
	    TextView  price = findViewById(R.id.tvPrice);
	    price.setText(monthly);

		TextView logo  = findViewById(R.id.tv_logo);
		logo.setText("");

		findViewById( R.id.btn_back ).setVisibility(View.GONE);

		ImageButton btnCancel = findViewById( R.id.btn_cancel );
		btnCancel.setVisibility(View.VISIBLE);
		// Cancel is the only visible close control here; the back button is hidden, and touches
		// outside the window do not close it.
		btnCancel.setOnClickListener( view -> finish() );
		setFinishOnTouchOutside(false);

		TextView btnTermsOfUse = findViewById(R.id.btnTermsOfUse);
		// OR-ing the underline flag into the current paint flags keeps the existing flags.
		btnTermsOfUse.setPaintFlags(btnTermsOfUse.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		TextView btnPrivacy = findViewById(R.id.btnPrivacy);
		btnPrivacy.setPaintFlags(btnPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
        overridePendingTransition( 0, 0 );
	}
	
	@Override
	public void onResume() 
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Each side is 600 dp clamped to the screen, truncated to whole pixels. At a density of
		// 2.625 on a 1080×1920 screen, 600 dp is 1575 px, so the window becomes 1080 wide and 1575
		// high. The layout is set before super.onResume.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, metrics);	
		if(margin > height)
			margin = height;
		
		int margin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, metrics);	
		if(margin2 > width)
			margin2 = width;
	
		getWindow().setLayout(margin2, margin);
		super.onResume();
	}

	/* open in app web view to show Terms of Use */
	public void onTermsOfUseClicked( View v )
	{
		String path = "file:///android_asset/Support/messages/";
		String lang = CFxApplication.GetApplication().GetLanguage();
		// The terms page is a bundled asset in a folder named after the application's current
		// language value.
		String localizedURL =  path + lang + "/Terms_of_Use.html";

		Intent intent = new Intent(v.getContext(), CFxWebViewActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		intent.putExtra("url", localizedURL);
		intent.putExtra("title", getResources().getString(R.string.licensing_iap_terms_of_use));
		startActivity(intent);
	}

	/* open an external web page showing the app privacy */
	public void onPrivacyClicked(View v)
	{
		// With no app able to open the privacy URL, ActivityNotFoundException leads to an error
		// dialog instead of a crash.
		try {
			String privacyURL = getResources().getString(R.string.privacy_url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyURL));
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("" + getResources().getString(R.string.licensing_internal_error) + ".");
			builder.setTitle(R.string.licensing_key_error);
			builder.setPositiveButton(R.string.ok, null);
			builder.show();
		}
	}

	/* show subscription confirmation */
	public void onSubscribeButtonClicked( View v)
	{
		Intent intent = new Intent( v.getContext(), ConfirmSubscription.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		startActivityForResult(intent, 100003);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes go to the superclass. For 100003, RESULT_OK passes the result on and
		// finishes, 1000001 goes to the superclass, and any other code simply closes the screen.
		if(requestCode != 100003)
			super.onActivityResult(requestCode, resultCode, data);
		else
		{
			// RESULT_OK means the user confirmed the subscription
			if(resultCode == RESULT_OK)
			{
				Intent returnKey = new Intent();					
				setResult(resultCode, returnKey);
				finish();	
			}
			else
				if (resultCode == 1000001)
				super.onActivityResult(requestCode, resultCode, data);
			else // close this screen in case of user cancel subscription
				finish();				
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back finishes the activity, and the key event is still handed to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK) // close this activity on Android BACK button
			finish();
		
		return super.onKeyDown(keyCode, event);		  
	}
}

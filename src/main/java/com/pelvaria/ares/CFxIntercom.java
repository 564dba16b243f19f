/*
 * Signs the user in to and out of the Intercom SDK through one shared instance. Sign-in requires
 * the feature_intercom resource to be 1 and the CollectData preference from the
 * "<package>.LICENSE" preferences, which defaults to true. It registers an identified user when a
 * stored email, app id and API key are all present. Otherwise it registers an unidentified user
 * with keys from resources. m_bIntercomIsInitialized blocks a second initialization until
 * LogoutIntercom clears it.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Locale;

public class CFxIntercom
{

    private static CFxIntercom singletonInstance = null;
    private boolean m_bIntercomIsInitialized = false;

	private CFxIntercom()
	{
	}
	
    /**
     * Created on the first call, and the same instance is returned afterwards.
     */
    public static CFxIntercom getInstance()
    {
        if (singletonInstance == null)
        {
            singletonInstance = new CFxIntercom();
        }
        return singletonInstance;
    }
	
	public void LoginIntercom()
	{
    	final CFxApplication m_Application = CFxApplication.GetApplication();
		SharedPreferences settings = m_Application.getSharedPreferences( m_Application.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE );
		boolean CollectDataPreference = settings.getBoolean("CollectData", true);


    	// check build flavor and check optin
	    if(( m_Application.getResources().getInteger(R.integer.feature_intercom) == 1
			&& !m_bIntercomIsInitialized
			&& CollectDataPreference ) )
	    {
	    	String m_sApiKey = settings.getString("intercomAndroidApiKey", "");
	    	String m_sAppId = settings.getString("intercomAppId", "");
	    	String m_sEmail = settings.getString("intercomEmail", "");

		    // All three stored values must be non-empty. If any one is missing, the resource keys
		    // are used instead.
		    if( !m_sEmail.isEmpty() && !m_sAppId.isEmpty() && !m_sApiKey.isEmpty() )
		    {
				Intercom.initialize(m_Application,
									m_sApiKey,
									m_sAppId);

				Registration registration = Registration.create().withEmail(m_sEmail);

				Intercom.client().registerIdentifiedUser(registration);
				m_bIntercomIsInitialized = true;
		    }
		    else
		    {
				// fall back to the API key and app id from the resources
				String m_sApiKeyResource = m_Application.getResources().getString(R.string.intercom_api_key_international);
				String m_sAppIdResource = m_Application.getResources().getString(R.string.intercom_app_id_international);

				// use the Japanese account resources when the country is JP
				String country = Locale.getDefault().getCountry();

				// Matches any case, so "JP" and "jp" both select the Japan resources.
				if(country.compareToIgnoreCase("JP") == 0)
				{
					String m_sApiKeyJapanResource = m_Application.getResources().getString(R.string.intercom_api_key_japan);
					String m_sAppIdJapanResource = m_Application.getResources().getString(R.string.intercom_app_id_japan);

					// The Japan pair replaces the international one only when both values are
					// non-empty. A half-filled pair keeps the international keys.
					if(! m_sApiKeyJapanResource.isEmpty() && !m_sAppIdJapanResource.isEmpty() )
					{
						// all the information is there, we can use Japanese settings
						m_sApiKeyResource = m_sApiKeyJapanResource;
						m_sAppIdResource = m_sAppIdJapanResource;
					}
				}


				Intercom.initialize(m_Application,
						m_sApiKeyResource,
				                    m_sAppIdResource);

				Intercom.client().registerUnidentifiedUser();
				m_bIntercomIsInitialized = true;
		    }
	    }

	    // show Intercom in-app messages once initialized
	    if( m_Application.getResources().getInteger(R.integer.feature_intercom) == 1
	    	&& m_bIntercomIsInitialized )
	    	Intercom.client().setInAppMessageVisibility(Intercom.Visibility.VISIBLE);
	}
	    
	public void LogoutIntercom()
	{
    	final CFxApplication m_Application = CFxApplication.GetApplication();
		SharedPreferences.Editor settings = m_Application.getSharedPreferences( m_Application.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE ).edit();

	    // check build flavor
	    if( m_Application.getResources().getInteger(R.integer.feature_intercom) == 1 )
	    {
	    	settings.remove("intercomEmail");
			settings.remove("intercomAndroidApiKey");
			settings.remove("intercomAppId");
			// commit writes the removals synchronously before the SDK logout.
			settings.commit();

			// The SDK logout runs only after a successful login, but the flag is cleared either
			// way. With the feature off, nothing changes.
			if( m_bIntercomIsInitialized )
				Intercom.client().logout();
			m_bIntercomIsInitialized = false;
	    }
	}
	
	public boolean isInitialized() {
		return m_bIntercomIsInitialized;
	}


}

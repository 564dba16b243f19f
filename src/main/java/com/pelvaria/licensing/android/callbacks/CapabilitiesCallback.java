/*
 * Keeps the process-wide capability set in step with server checks. Success adds the capability
 * named in the request URL, failure removes it only when a network is available, and the optional
 * Runnable runs afterwards in both cases.
 */
package com.pelvaria.licensing.android.callbacks;

import com.pelvaria.ares.CFxCapabilities;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CapabilitiesCallback implements Callback<Response> {

    private Runnable callback;

    public CapabilitiesCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void success(Response response, Response response2) {
        String capability = getCapability(response.getUrl());
        CFxCapabilities.getInstance().AddCapability(capability);
        if(callback != null) callback.run();
    }

    @Override
    public void failure(RetrofitError error) {
        String capability = getCapability(error.getUrl());
        // Removal requires connectivity, so a failure while offline leaves the stored capability
        // state as it was.
        if(LicensingAndroidUtils.isNetworkAvailable()) {
            CFxCapabilities.getInstance().RemoveCapability(capability);
        }
        if(callback != null) callback.run();
    }

    /**
     * Returns everything after the first "name=". For example,
     * ...check-availability?token=a&deviceId=b&name=export yields "export". If "name=" is absent,
     * indexOf gives -1 and the substring starts at index 4.
     */
    String getCapability(String url) {
        int capBegin = url.indexOf("name=");
        return url.substring(capBegin + 5);
    }

}

package com.pelvaria.ares;

import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/**
 * Resuming starts license or billing checks, and stopping cancels the periodic timer.
 */
public class CFxForegroundBackgroundListener implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onForeground(){
        CFxApplication app = CFxApplication.GetApplication();

        LicensingAndroidUtils licenseUtils = LicensingAndroidUtils.getInstance();
        String scopes = licenseUtils.getLoginToken();
        // The user counts as online only with a non-empty login token.
        boolean isOnline = (scopes != null) && !scopes.isEmpty();

        int iap = app.getResources().getInteger(R.integer.feature_enable_iap);
        int periodicLicenseChecks =
                app.getResources().getInteger(R.integer.FeaturePeriodicLicenseChecks);

        // Premium status counts only when the feature_enable_iap resource is 1.
        boolean isPremium = (iap == 1) && licenseUtils.GetBilling().IsPremium();

        // user should be logged in or iap premium
        if(isOnline || isPremium) {

            //We don't run the check while the licensing/billing are still working
            if (!licenseUtils.isLicensingFinished()){
                return;
            }

            // Premium billing users get a billing recheck instead of a license check, even when
            // also logged in.
            if((iap==1) && licenseUtils.GetBilling().IsPremium()){
                licenseUtils.RecheckBillingOnMoveToForeground();
            } else {
                if (periodicLicenseChecks == 0) {
                    // With periodic checks off, there is one check per resume. The UI refreshes
                    // only on a change from not expired to expired.
                    boolean isExpiredBeforeCheck = licenseUtils.isExpired();
                    licenseUtils.checkLicense();
                    boolean isExpiredAfterCheck = licenseUtils.isExpired();
                    if (!isExpiredBeforeCheck && isExpiredAfterCheck) {
                        LicensingAndroidUtils.RefreshUIAfterLicenseChanged(new int[]{-1});
                    }
                } else {
                    long lastTimerStartPoint = licenseUtils.getLastTimerStartPoint(); //get the last time point in timer

                    // elapsedRealtime is monotonic and unaffected by wall-clock changes. An
                    // interval that is negative or at least one full period starts the check with
                    // no delay.
                    final long currentTimePoint = SystemClock.elapsedRealtime(); // get current time, should be later than "lastTimerStartPoint"
                    long currentIntervalFromLastTimer = currentTimePoint - lastTimerStartPoint; // because this is the time interval measurement method so it should be valid
                    long delta = 0;
                    // For example, with a period of 3,600,000 ms and 1,200,000 ms elapsed, delta
                    // is 2,400,000 ms.
                    if (currentIntervalFromLastTimer >= 0 && currentIntervalFromLastTimer < LicensingAndroidUtils.LICENSE_CHECK_INTERVALL){
                        // wait only for the rest of the current interval
                        delta = LicensingAndroidUtils.LICENSE_CHECK_INTERVALL - currentIntervalFromLastTimer;
                    }

                    licenseUtils.RunSilentLicenseCheckPeriodically(delta);

                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBackground(){
        //cancel the timer
        LicensingAndroidUtils licenseUtils = LicensingAndroidUtils.getInstance();
        // Stopping the timer here means no checks run in the background. The next resume restarts
        // it with the remaining delay.
        licenseUtils.StopTimer();
    }
}

/*
 * Opens the purchase screen over the top activity, or shows an error dialog when billing or its
 * products are not ready.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

public class CFxDlgSubscribe
{
    static public void Load()
    {
        Activity activity = CFxApplication.GetApplication().GetTopActivity();

        CFxBilling billing = LicensingAndroidUtils.getInstance().GetBilling();
        // Error when billing is missing, when several product ids exist but the monthly or annual
        // product is null, or when one id exists and the monthly product is null; e.g. two ids
        // with a null annual product give the products-not-available message.
        if ((billing == null) ||
                ((billing.productIds.size() > 1) && (billing.getProductMonthly() == null || billing.getProductAnnual() == null)) ||
                ((billing.productIds.size() == 1) && (billing.getProductMonthly() == null)))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.licensing_key_error);
            if (billing == null)
                builder.setMessage(R.string.licensing_iap_service_not_available);
            else
                builder.setMessage(R.string.licensing_iap_products_not_available);
            builder.setPositiveButton(R.string.ok, null);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog dlg = builder.create();
            dlg.show();
        }
        else
        {
            // Several products open CFxPurchaseActivity, a single one opens ProductInfo; both pass
            // request code 100002, so the result handler sees the same code either way.
            if (billing.productIds.size() > 1)
            {
                Intent intent = new Intent(activity, CFxPurchaseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 100002);
            }
            else
            {
                Intent intent = new Intent(activity, ProductInfo.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivityForResult(intent, 100002);
            }

        }
    }
}

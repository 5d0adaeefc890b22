/*
 * Receives the install-referrer broadcast, stores its referrer string through InstallKit and
 * passes the same intent on to the other receivers in this app that are registered for
 * com.android.vending.INSTALL_REFERRER. Each matching receiver class is built by reflection with
 * its no-argument constructor, and its onReceive is called directly. A failure in one receiver is
 * logged and the loop moves on to the next.
 */
package com.dalvevo.android.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalvevo.android.internal.kit.InstallKit;
import com.dalvevo.android.utils.LoggerUtil;

import java.util.List;

public class ESDKReceiver extends BroadcastReceiver {
    private static String TAG = "ESDKReceiver";

    public ESDKReceiver() {
        LoggerUtil.e(TAG, TAG);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before any InstallKit.self() call below.
        InstallKit.install(context);

        LoggerUtil.e(TAG, TAG);

        if(intent != null) {
            String referrer = intent.getStringExtra("referrer");
            if (referrer != null) {
                InstallKit.self().setReferrer(referrer);
            }

            PackageManager pm = context.getPackageManager();
            // Lists every receiver on the device registered for the referrer action. The condition
            // below keeps only the ones in this app's package.
            List<ResolveInfo> receivers = pm.queryBroadcastReceivers(
                    new Intent("com.android.vending.INSTALL_REFERRER"), 0);

            for (ResolveInfo resolveInfo: receivers) {
                String action = intent.getAction();
                // The check on this class's own name keeps the receiver from calling itself over
                // and over. The incoming action must also be the referrer action.
                if (
                        resolveInfo.activityInfo.packageName.equals(context.getPackageName()) &&
                                "com.android.vending.INSTALL_REFERRER".equals(action) &&
                                !this.getClass().getName().equals(resolveInfo.activityInfo.name)
                ) {

                    InstallKit.self().setClassTrigger(resolveInfo.activityInfo.name);

                    try {
                        // Needs a public no-argument constructor. Any Throwable, including a
                        // failed cast, is caught, so one broken receiver does not stop the others.
                        BroadcastReceiver receiver = (BroadcastReceiver)Class.forName(resolveInfo.activityInfo.name).newInstance();
                        receiver.onReceive(context, intent);
                    } catch (Throwable e) {
                        LoggerUtil.e("error in BroadcastReceiver " + resolveInfo.activityInfo.name, e.toString());
                    }
                }
            }
        }
    }
}

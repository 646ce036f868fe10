/*
 * Stand-in for the licence library's checker, which cannot be had here. It stands for a licence
 * server that always refuses: checkAccess answers dontAllow through the callback, on the main
 * thread. No key, setting or date changes that answer.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** Reason handed to dontAllow: the server found no licence. */
    private static final int REASON_NOT_LICENSED = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(REASON_NOT_LICENSED);
            }
        });
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

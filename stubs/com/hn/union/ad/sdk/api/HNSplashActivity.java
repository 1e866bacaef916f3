/*
 * Stand-in for the HN union SDK's splash activity (com.hn.union.*): it registers itself with
 * HNSplashMgr, which opens the entry activity from it.
 */
package com.hn.union.ad.sdk.api;

import android.app.Activity;
import android.os.Bundle;

public class HNSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HNSplashMgr.getInstance().activity = this;
    }
}

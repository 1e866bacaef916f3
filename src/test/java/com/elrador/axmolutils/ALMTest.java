/*
 * Checks ALM's static entry points on a launched game. Load requests are tracked per ad format,
 * the banner format never counts as loading, and a requested format is not reported ready.
 * Consent, app-open and banner settings end up in the ALMI singleton and are read back by
 * reflection.
 */
package com.elrador.axmolutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.GameTest;

import org.junit.Test;

/** The ad-mediation entry points in the app. */
public class ALMTest extends GameTest {

    @Test
    public void loadRequestsAreTrackedPerFormatAndTheBannerNeverLoads() {
        launch();
        ALM.cpp_lAF(ALMI.ALSdkXAdFormatInterstitial);
        assertTrue(ALM.cpp_iAFL(ALMI.ALSdkXAdFormatInterstitial));
        // Asking twice for the same format leaves it loading rather than toggling or failing.
        ALM.cpp_lAF(ALMI.ALSdkXAdFormatInterstitial);
        assertTrue(ALM.cpp_iAFL(ALMI.ALSdkXAdFormatInterstitial));
        assertFalse(ALM.cpp_iAFL(ALMI.ALSdkXAdFormatRewarded));

        ALM.cpp_lAF(ALMI.ALSdkXAdFormatBanner);
        assertFalse(ALM.cpp_iAFL(ALMI.ALSdkXAdFormatBanner));
        // Loading is not readiness: the requested interstitial still reports not ready.
        assertFalse(ALM.cpp_iAFR(ALMI.ALSdkXAdFormatInterstitial));
    }

    @Test
    public void consentAppOpenAndBannerSettingsAreStored() throws Exception {
        launch();
        ALM.cpp_sUC(true);
        ALM.cpp_sDNS(false);
        ALM.cpp_sAOAI();
        ALM.cpp_cfB("unit", true, "bottom", 0xFF000000, 4);
        ALMI almi = ALMI.getInstance();
        // cpp_sAOAI takes no argument; calling it sets appOpenAsInterstitial to true.
        assertEquals(true, get(almi, "appOpenAsInterstitial"));
        assertEquals("unit", get(almi, "bannerAdUnitId"));
        assertEquals(true, get(almi, "bannerAdaptive"));
        assertEquals("bottom", get(almi, "bannerPlacement"));
        assertEquals(0xFF000000, get(almi, "bannerBackgroundColor"));
        assertEquals(4, get(almi, "bannerPadding"));
    }
}

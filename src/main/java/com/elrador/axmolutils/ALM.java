/*
 * Exposes the mediation manager as a flat set of static methods. Each one fetches the ALMI
 * singleton through getInstance and passes its arguments on unchanged, returning whatever ALMI
 * returns; no state is kept here.
 */
package com.elrador.axmolutils;

import java.util.List;

/**
 * Whichever method here runs first makes getInstance build the manager, whose constructor reads
 * the current activity context, so that context must exist before any of these calls.
 */
public class ALM {
    public static void cpp_i(final String userId, final boolean debug) {
        ALMI.getInstance().initializeSdk(userId, debug);
    }
    public static String cpp_gAMN() { return ALMI.getInstance().getAvailableMediatedNetworks(); }
    public static void cpp_sUC(final boolean userConsent) { ALMI.getInstance().setUserConsent(userConsent); }
    public static void cpp_sDNS(final boolean doNotSell) { ALMI.getInstance().setDoNotSell(doNotSell); }
    public static void cpp_sAOAI() { ALMI.getInstance().setAppOpenAsInterstitial(); }
    public static void cpp_sAFUI(final int format, List<String> ids) { ALMI.getInstance().setAdFormatUnitIds(format, ids); }
    public static void cpp_sAAUI(final int format, final String id) { ALMI.getInstance().setActiveAdUnitId(format, id); }
    public static boolean cpp_iAFR(final int value) {return ALMI.getInstance().isAdFormatReady(value); }
    /**
     * Format values index ALMI's per-format arrays, so a value outside 0 to 3 makes this call and
     * cpp_lAF throw ArrayIndexOutOfBoundsException.
     */
    public static boolean cpp_iAFL(final int value) {return ALMI.getInstance().isAdFormatLoading(value); }
    public static void cpp_lAF(final int value) { ALMI.getInstance().loadAdFormat(value); }
    public static void cpp_sAF(final int format, final String placement) { ALMI.getInstance().showAdFormat(format, placement); }
    public static float cpp_gBH() { return ALMI.getInstance().getBannerHeight(); }
    /**
     * configureBanner only stores these five values in ALMI fields.
     */
    public static void cpp_cfB(final String adUnitIdentifier,
                               final boolean adaptive, final String bannerPlacement, final int backgroundColor, final int padding) {
        ALMI.getInstance().configureBanner(adUnitIdentifier, adaptive, bannerPlacement, backgroundColor, padding);
    }
    public static void cpp_crB() {
        ALMI.getInstance().createBanner();
    }
    public static void cpp_clB() {
        ALMI.getInstance().clearBanner();
    }
    public static void cpp_sBRD(final int delayInSeconds) {
        ALMI.getInstance().setBannerRefreshDuration(delayInSeconds);
    }
    public static void cpp_tHB(final boolean hide) {
        ALMI.getInstance().temporaryHideBanner(hide);
    }
    public static void cpp_sGS() { ALMI.getInstance().showGDPRSettings(); }
}

/*
 * Keeps one shared instance that tracks, for each of four ad formats, whether a load is pending,
 * which adapters serve the format and whether all of them have reported a first load. addAdapter
 * files adapters into per-format lists by the unit ids they carry. Each adapter then reports
 * through adapterDidLoad, and internalLoadAdFormat runs once per format only after every listed
 * adapter has loaded. Consent helpers read IAB TCF strings from default shared preferences.
 */
package com.elrador.axmolutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elrador.cpp.AppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.axmol.lib.AxmolActivity;

// Mediation manager for Android
class ALMI {
    /**
     * Format codes double as indices into the per-format arrays here and in ALA, and as keys in
     * adAdaptersByFormat; COUNT sizes those arrays, so a new format must sit below it.
     */
    static final int ALSdkXAdFormatInterstitial = 0;
    static final int ALSdkXAdFormatRewarded = 1;
    static final int ALSdkXAdFormatBanner = 2;
    static final int ALSdkXAdFormatAppOpen = 3;
    static final int ALSdkXAdFormatCOUNT = 4;

    private boolean bannerAdaptive;
    private String bannerAdUnitId = null;
    private String bannerPlacement = null;
    private boolean initialized = false;
    /**
     * Set by loadAdFormat so a second request for the same format returns early while one is
     * pending.
     */
    private boolean[] adLoading = new boolean[ALSdkXAdFormatCOUNT];
    /**
     * Turns true at most once per format, when every adapter in that format's list has reported a
     * first load; later reports are then ignored.
     */
    private boolean[] adAdaptersLoadedOnce = new boolean[ALSdkXAdFormatCOUNT];
    private int[] currentUnitIndex = new int[ALSdkXAdFormatCOUNT];
    private HashMap<Integer, ArrayList<ALA>> adAdaptersByFormat = new HashMap<Integer, ArrayList<ALA>>();
    private int bannerRefreshDuration = -1;
    private boolean appOpenAsInterstitial = false;

    private int bannerBackgroundColor;
    private int bannerPadding;

    private static ALMI instance;
    /**
     * Creates the instance on first call; because the field is static, every caller shares the
     * same flags and adapter lists.
     */
    public static ALMI getInstance() {
        if (instance == null) {
            instance = new ALMI();
        }

        return instance;
    }

    private AxmolActivity activity;
    private Context context() {
        return AppActivity.getContext();
    }

    private ALMI() {
        // Axmol related information
        this.activity = (AxmolActivity) AxmolActivity.getContext();

        // Every format gets an empty adapter list up front, so addAdapter and adapterDidLoad can
        // call get without a null check.
        for (int i = 0; i <  ALSdkXAdFormatCOUNT; i++) {
            adLoading[i] = false;
            adAdaptersLoadedOnce[i] = false;
            adAdaptersByFormat.put(i, new ArrayList<ALA>());
            currentUnitIndex[i] = 0;
        }
    }

    private boolean analyticsConsentFromTCFPurpose() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        String IABTCF_PurposeConsents = preferences.getString("IABTCF_PurposeConsents", "");

        // Each character at index i is read as purpose i+1, so ten characters are needed before
        // checking indexes 0, 7 and 9; "1111111111" gives true, while "1111111" gives false.
        if (IABTCF_PurposeConsents.isEmpty() || IABTCF_PurposeConsents.length() < 10)
            return false;

        return IABTCF_PurposeConsents.charAt(0) == '1' && IABTCF_PurposeConsents.charAt(7) == '1' && IABTCF_PurposeConsents.charAt(9) == '1';
    }

    private int[] additionalConsents() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context());
        String IABTCF_AddtlConsent = preferences.getString("IABTCF_AddtlConsent", "");
        if (IABTCF_AddtlConsent.isEmpty()) return new int[0];

        // Ids follow the first tilde, dot-separated, so "2~1.35.41" yields [1, 35, 41]; "2" and
        // "2~" both split into one piece and give an empty array.
        String[] divided = IABTCF_AddtlConsent.split("~");
        if (divided.length <= 1) return new int[0];

        String[] numbers = divided[1].split("\\.");
        int[] result = new int[numbers.length];

        for (int index = 0; index < numbers.length; index++) {
            try {
                result[index] = Integer.parseInt(numbers[index]);
            } catch (Exception e) {
                result[index] = -1;
            }
        }

        return result;
    }

    /**
     * The calling adapter must already have marked its format as loaded once, since the loop
     * checks it too. Being synchronized stops two concurrent callers from both passing the check
     * and running internalLoadAdFormat twice. An empty list passes at once.
     */
    public synchronized void adapterDidLoad(final ALA adapter, boolean success, int adFormat) {
        // If already loaded once, we don't do anything
        if (adAdaptersLoadedOnce[adFormat]) return;

        // Check if there is any other adapter yet to notify
        for (ALA otherAdapter : this.adAdaptersByFormat.get(adFormat)) {
            // One adapter hasn't loaded yet
            if (!otherAdapter.hasLoadedOnceFormat(adFormat)) return;
        }

        // If all adapters have loaded at least once, we're all set: proceed
        //  and ensure we don't make this notification again
        adAdaptersLoadedOnce[adFormat] = true;

        //  Proceed
        internalLoadAdFormat(adFormat);
    }

    public void setUserConsent(final boolean userConsent) {
        Log.d("ALM", "setUserConsent");
    }

    public void setDoNotSell(final boolean doNotSell) {
        Log.d("ALM", "setDoNotSell");
    }
    public void setAppOpenAsInterstitial() {
        this.appOpenAsInterstitial = true;
    }

    // Reports whether an ad format is loading or not
    public boolean isAdFormatLoading(final int value) {
        Log.d("ALM", "isAdFormatLoading " + value);
        return adLoading[value];
    }
    public void loadAdFormat(final int value) {
        Log.d("ALM","loadAdFormat " + value);

        // Not if banner, we just don't
        if (value == ALSdkXAdFormatBanner) return;

        // If already loading, do nothing
        if (adLoading[value]) return;

        // Setting the flag before delegating makes a repeated call during the load return at the
        // check above; banner requests never set it.
        this.adLoading[value] = true;
        this.internalLoadAdFormat(value);
    }
    public boolean isAdFormatReady(final int value) {
        return false;
    }

    public void setAdFormatUnitIds(final int format, List<String> ids) {
    }
    public void setActiveAdUnitId(final int format, final String id) {
    }
    public void showAdFormat(final int value, final String placement) {
    }

    // Banner related
    public float getBannerHeight() {
        return 0;
    }

    public void configureBanner(String adUnitIdentifier,
                                boolean adaptive, String bannerPlacement, int backgroundColor, int padding) {
        Log.d("ALM", "configureBanner: " + adUnitIdentifier + " / " + adaptive + " / " + backgroundColor);

        bannerAdaptive = adaptive;
        bannerAdUnitId = adUnitIdentifier;
        this.bannerPlacement = bannerPlacement;
        bannerBackgroundColor = backgroundColor;
        this.bannerPadding = padding;
    }

    public void createBanner() {

    }

    private String stringOrEmpty(String value) {
        return value != null ? value : "";
    }

    public void clearBanner() {

    }

    public void setBannerRefreshDuration(final int delayInSeconds) {
    }

    public void temporaryHideBanner(final boolean hide) {

    }

    // Adapters
    public void setAdapterLocalParameterValue(String key, Object value, int adFormat) {
    }

    public void showGDPRSettings() {

    }

    public void initializeSdk(final String userId, final boolean debug) {

    }

    public String getAvailableMediatedNetworks() {
        return "";
    }

    /** Adds the given adapter to the appropriate format lists
     *
     * @param adapter ALA Adapter to add
     */
    public void addAdapter(ALA adapter) {
        // Each id is checked on its own, so one adapter can join several lists; ids must be set
        // before this call, and adding an adapter twice lists it twice.
        if (adapter.adInterstitialId != null) {
            this.adAdaptersByFormat.get(ALSdkXAdFormatInterstitial).add(adapter);
        }
        if (adapter.adRewardedId != null) {
            this.adAdaptersByFormat.get(ALSdkXAdFormatRewarded).add(adapter);
        }
        if (adapter.adBannerId != null) {
            this.adAdaptersByFormat.get(ALSdkXAdFormatBanner).add(adapter);
        }
        if (adapter.adAppOpenId != null) {
            this.adAdaptersByFormat.get(ALSdkXAdFormatAppOpen).add(adapter);
        }
    }

    private void internalLoadAdFormat(final int adFormat) {
    }

    // END Adapters
}

package com.elrador.axmolutils;

// Protocol for ad adapters
public abstract class ALA {
    // Ad Unit Ids, sub-classes override and set values
    public String adInterstitialId = null;
    public String adRewardedId = null;  
    public String adBannerId = null;
    public String adAppOpenId = null;
    /**
     * Indexed by the ALMI format constants. ALMI.adapterDidLoad reads these flags, so set the
     * entry before reporting that format.
     */
    protected boolean[] loadedOnceFormat = new boolean[ALMI.ALSdkXAdFormatCOUNT];

    public ALA() {
        for (int i = 0; i < ALMI.ALSdkXAdFormatCOUNT; i++) {
            this.loadedOnceFormat[i] = false;
        }
    }

    /**
     * A format outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public boolean hasLoadedOnceFormat(int adFormat) {
        return this.loadedOnceFormat[adFormat];
    }
    
    public abstract void loadAdFormat(int adFormat);

    /** Sets the active Unit Id to use for the given ad format
     *
     * @param adFormat Int Identifier for the ad format
     * @param unitId String Unit Identifier for the ad format
     */
    public abstract void setAdFormatUnitId(int adFormat, String unitId);
}

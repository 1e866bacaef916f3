/*
 * Bridges native code to the in-app purchase object that IMI.getInstance() returns. Each cpp_
 * method forwards its arguments unchanged to that instance, and the native on* methods carry
 * availability, purchase and restore results back to native code.
 */
package com.elrador.axmolutils;

import java.util.HashMap;

public class IM {

    // methods for cpp
    public static void cpp_i(boolean shouldLog) {
        IMI.getInstance().initialize(shouldLog);
    }

    public static boolean cpp_iA() {
        return IMI.getInstance().isAvailable();
    }

    /**
     * The map of product ids to integers is handed over as is.
     */
    public static void cpp_rp(HashMap<String, Integer> items) {
        IMI.getInstance().requestProducts(items);
    }

    public static void cpp_r() {
        IMI.getInstance().restore();
    }

    public static void cpp_p(String productId) {
        IMI.getInstance().purchase(productId);
    }

    public static void cpp_sbepk(String base64EncodedPublicKey) {
        IMI.getInstance().setBase64EncodedPublicKey(base64EncodedPublicKey);
    }

    // methods to callback cpp
    public static native void onI(boolean isAvailable);

    public static native void onPC(String message);
    public static native void onPF(String message, int resultCode);
    public static native void onPR(String message, String signature);
    public static native void onPS(String message, String signature);
    public static native void onRC(int error);
    public static native void onPRF(int error);
    public static native void onPRS(String res);
}

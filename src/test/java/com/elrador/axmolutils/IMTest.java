package com.elrador.axmolutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.elrador.GameTest;
import com.elrador.Natives;

import org.axmol.lib.AxmolActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/** In-app purchases through IM against the billing stand-in, with the test's own key. */
public class IMTest extends GameTest {
    private static final int CONSUMABLE = IMI.IAPType.IAP_TYPE_CONSUMABLE;
    private static final int NON_CONSUMABLE = IMI.IAPType.IAP_TYPE_NON_CONSUMABLE;
    private static final int SUBSCRIPTION = IMI.IAPType.IAP_TYPE_SUBSCRIPTION;

    private KeyPair keys;

    @Before
    public void makeKeysAndStore() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick; it only has to verify the test's own signatures.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // priceAmountMicros is the price times one million, so $0.99 is 990000.
        PlayStore.addProduct("{'productId':'coins','type':'inapp','title':'Coins','description':'100 coins',"
                + "'oneTimePurchaseOfferDetails':{'formattedPrice':'$0.99','priceAmountMicros':990000,'priceCurrencyCode':'USD'}}");
        PlayStore.addProduct("{'productId':'noads','type':'inapp','title':'No ads','description':'d',"
                + "'oneTimePurchaseOfferDetails':{'formattedPrice':'$2.99','priceAmountMicros':2990000,'priceCurrencyCode':'USD'}}");
        // One offer with two phases, a free week followed by a monthly price. The product list
        // reports these as the introductory price and the regular price.
        PlayStore.addProduct("{'productId':'vip','type':'subs','title':'VIP','description':'d','subscriptionOfferDetails':[{'offerIdToken':'o',"
                + "'pricingPhases':[{'formattedPrice':'Free','priceAmountMicros':0,'priceCurrencyCode':'USD','billingPeriod':'P1W'},"
                + "{'formattedPrice':'$4.99','priceAmountMicros':4990000,'priceCurrencyCode':'USD','billingPeriod':'P1M'}]}]}");
        launch();
    }

    private void setKey() {
        // getEncoded gives the X.509 form of the RSA public key, sent to IM as Base64.
        IM.cpp_sbepk(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    private static String purchaseJson(String product) {
        // The token and order id are built from the product name, so each product's purchase is
        // distinct.
        return "{\"productId\":\"" + product + "\",\"purchaseToken\":\"token-" + product + "\",\"purchaseTime\":1500,\"orderId\":\"order-" + product + "\"}";
    }

    private String sign(String json) throws Exception {
        // SHA1withRSA over the exact JSON bytes; a signature over any other JSON is refused, as
        // the failure test shows with code 103.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private void pay(String product) throws Exception {
        // Queues the purchase for the next purchase flow, which completes with it. Without a
        // queued purchase the flow is cancelled, as unpaidPurchaseIsCancelled shows.
        PlayStore.queuePurchase(purchaseJson(product), sign(purchaseJson(product)));
    }

    private static HashMap<String, Integer> products(Object... idsAndTypes) {
        HashMap<String, Integer> map = new HashMap<>();
        // Arguments alternate between id and type; an odd count throws
        // ArrayIndexOutOfBoundsException on the last id.
        for (int i = 0; i < idsAndTypes.length; i += 2) map.put((String) idsAndTypes[i], (Integer) idsAndTypes[i + 1]);
        return map;
    }

    private void connect(Object... idsAndTypes) {
        setKey();
        // The key goes in before initialising, because cpp_p refuses to buy without it.
        IM.cpp_i(false);
        idle();
        IM.cpp_rp(products(idsAndTypes));
        idle();
        // Cleared so the onI and onPRS calls from setup do not count in later assertions.
        Natives.calls.clear();
    }

    private static List<Object> call(Object... call) {
        return Arrays.asList(call);
    }

    private static List<String> restoredProducts() {
        IM.cpp_r();
        idle();
        List<String> products = new ArrayList<>();
        // Index 1 of each onPR call holds the product id, which is what the assertions below
        // compare.
        for (List<Object> args : Natives.of("onPR")) products.add((String) args.get(1));
        return products;
    }

    /** What the store holds as owned, asked by a client of the test's own. */
    private static List<Purchase> owned(String productType) {
        List<Purchase> found = new ArrayList<>();
        // A separate client reads the store directly, so acknowledgement is checked without going
        // through IM.
        BillingClient.newBuilder(AxmolActivity.getContext()).setListener((result, purchases) -> { }).build()
                .queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), (result, purchases) -> found.addAll(purchases));
        idle();
        return found;
    }

    @Test
    public void initializeConnectsBillingAndReportsItAvailable() {
        assertFalse(IM.cpp_iA());
        // Requesting products before cpp_i fails at once with error 100.
        IM.cpp_rp(products("coins", CONSUMABLE));
        assertEquals(Arrays.asList(call(100)), Natives.of("onPRF"));

        IM.cpp_i(false);
        idle();
        assertEquals(Arrays.asList(call(true)), Natives.of("onI"));
        assertTrue(IM.cpp_iA());
    }

    @Test
    public void productDetailsOfAnInAppProduct() throws Exception {
        IM.cpp_i(false);
        idle();
        IM.cpp_rp(products("coins", CONSUMABLE));
        idle();
        // onPRS carries a single JSON array as a string, the first argument of its first call.
        JSONObject coins = new JSONArray((String) Natives.of("onPRS").get(0).get(0)).getJSONObject(0);
        assertEquals("coins", coins.getString("id"));
        assertEquals("Coins", coins.getString("title"));
        assertEquals("100 coins", coins.getString("description"));
        assertEquals("$0.99", coins.getString("price"));
        assertEquals(990000, coins.getLong("priceAmountMicros"));
        assertEquals("USD", coins.getString("priceCurrencyCode"));
    }

    @Test
    public void inAppAndSubscriptionQueriesReportOnceTogetherWithoutUnknownProducts() throws Exception {
        IM.cpp_i(false);
        idle();
        // The unknown id is dropped, and the in-app and subscription answers are merged into one
        // onPRS call with two entries.
        IM.cpp_rp(products("coins", CONSUMABLE, "vip", SUBSCRIPTION, "unknown", CONSUMABLE));
        idle();
        assertEquals(1, Natives.of("onPRS").size());
        JSONArray list = new JSONArray((String) Natives.of("onPRS").get(0).get(0));
        assertEquals(2, list.length());
        // The order of the two entries is not fixed, so vip is picked by its id.
        JSONObject vip = list.getJSONObject(0).getString("id").equals("vip") ? list.getJSONObject(0) : list.getJSONObject(1);
        assertEquals("vip", vip.getString("id"));
        assertEquals("Free", vip.getString("introductoryPrice"));
        // The billing period P1W of the free phase becomes a week unit with count 1, and P1M of
        // the paid phase becomes a month unit.
        assertEquals(IMI.IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_WEEK, vip.getInt("introductoryPeriodUnit"));
        assertEquals(1, vip.getInt("introductoryPeriodUnitNumber"));
        assertEquals("$4.99", vip.getString("price"));
        assertEquals(IMI.IAPProductSubPeriodUnit.SUB_PERIOD_UNIT_MONTH, vip.getInt("periodUnit"));
        assertFalse(vip.getBoolean("didUseIntroductory"));
    }

    @Test
    public void paidConsumableIsVerifiedConsumedAndReported() throws Exception {
        connect("coins", CONSUMABLE);
        pay("coins");
        IM.cpp_p("coins");
        idle();
        List<Object> success = Natives.of("onPS").get(0);
        assertEquals("coins", success.get(1));
        // The success message wraps the store's purchase JSON unchanged under originalJson.
        assertEquals(purchaseJson("coins"), new JSONObject((String) success.get(0)).getString("originalJson"));
        // A consumed purchase is no longer owned, so restore finds nothing and onRC reports 0.
        assertTrue(restoredProducts().isEmpty());
        assertEquals(Arrays.asList(call(0)), Natives.of("onRC"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        connect("coins", CONSUMABLE);
        IM.cpp_p("coins");
        idle();
        assertEquals(Arrays.asList(call("coins")), Natives.of("onPC"));
        assertTrue(Natives.of("onPS").isEmpty());
    }

    @Test
    public void nonConsumablesAndSubscriptionsAreAcknowledgedNotConsumed() throws Exception {
        connect("noads", NON_CONSUMABLE, "vip", SUBSCRIPTION);
        pay("noads");
        pay("vip");
        IM.cpp_p("noads");
        IM.cpp_p("vip");
        idle();
        assertEquals(2, Natives.of("onPS").size());
        Natives.calls.clear();

        // Acknowledged purchases stay owned, so restore reports both, and onRC reports 0.
        assertEquals(Arrays.asList("noads", "vip"), restoredProducts());
        assertEquals(Arrays.asList(call(0)), Natives.of("onRC"));
        assertTrue(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
        assertTrue(owned(BillingClient.ProductType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void purchaseFailuresAreReportedWithTheirCodes() throws Exception {
        // Each later step removes one cause: 100 before initialising, 101 without a key, 102
        // before product details, 103 when the signature does not match.
        IM.cpp_p("coins");
        assertEquals(call("coins", 100), Natives.of("onPF").get(0));

        IM.cpp_i(false);
        idle();
        IM.cpp_p("coins");
        assertEquals(call("coins", 101), Natives.of("onPF").get(1));

        setKey();
        IM.cpp_p("coins");
        assertEquals(call("coins", 102), Natives.of("onPF").get(2));

        IM.cpp_rp(products("coins", CONSUMABLE));
        idle();
        // The signature covers different JSON, so verification of the queued purchase fails.
        PlayStore.queuePurchase(purchaseJson("coins"), sign("{\"productId\":\"other\"}"));
        IM.cpp_p("coins");
        idle();
        assertEquals(call("coins", 103), Natives.of("onPF").get(3));
        assertTrue(Natives.of("onPS").isEmpty());
        // A purchase that fails verification is left unacknowledged in the store.
        assertFalse(owned(BillingClient.ProductType.INAPP).get(0).isAcknowledged());
    }

    @Test
    public void purchaseUpdateWaitsForItsProductDetails() throws Exception {
        setKey();
        IM.cpp_i(true);
        idle();
        // completePurchase delivers an update with no cpp_p call. IM holds it until the details
        // for noads arrive, then reports success.
        PlayStore.completePurchase(purchaseJson("noads"), sign(purchaseJson("noads")));
        idle();
        assertTrue(Natives.of("onPS").isEmpty());

        IM.cpp_rp(products("noads", NON_CONSUMABLE));
        idle();
        assertEquals("noads", Natives.of("onPS").get(0).get(1));
    }

    @Test
    public void restoreWithoutAKeyIsRefused() {
        IM.cpp_i(false);
        idle();
        IM.cpp_r();
        // Without a key, restore answers 101 at once, before any idle.
        assertEquals(Arrays.asList(call(101)), Natives.of("onRC"));
    }
}

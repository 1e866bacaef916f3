/*
 * Exercises AU's static device utilities against a game started with launch, since the utilities
 * reach the running activity. Robolectric shadows stand in for the package manager, window,
 * clipboard and activity starts. HTTP requests answer on a background thread, so they are checked
 * against a local HttpServer through Natives.await. The fingerprinting test writes its own jar and
 * points the application's sourceDir at it. Package gids are shadowed so that a missing package
 * throws, as it does on a device.
 */
package com.elrador.axmolutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

import com.elrador.GameTest;
import com.elrador.Natives;
import com.elrador.cpp.AppActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** AU's device utilities on a launched game. */
@Config(shadows = AUTest.ShadowGidsPackageManager.class)
public class AUTest extends GameTest {

    /** Robolectric answers gids for any name; Android throws for a package that is not installed. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowGidsPackageManager extends ShadowApplicationPackageManager {
        /**
         * Looks the package up through getPackageInfo, which throws NameNotFoundException for an
         * uninstalled name, and otherwise returns that package's gids.
         */
        @Implementation
        protected int[] getPackageGids(String packageName) throws PackageManager.NameNotFoundException {
            return getPackageInfo(packageName, 0).gids;
        }
    }

    /**
     * Computes the expected fingerprint independently of AU: HMAC-SHA256 of the data under the
     * secret, Base64-encoded with padding.
     */
    static String hmac(byte[] data, byte[] secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return java.util.Base64.getEncoder().encodeToString(mac.doFinal(data));
    }

    @Test
    public void deviceFactsAndFlagEmoji() {
        AppActivity activity = launch();
        // A lowercase two-letter code becomes a flag made of two regional indicator symbols, each
        // a surrogate pair.
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", AU.cpp_gCE("us"));
        // An empty code falls back to the device's country from cpp_gCC.
        assertEquals(AU.cpp_gCE(AU.cpp_gCC()), AU.cpp_gCE(""));
        // A code containing a digit, or a single letter, gives the empty string.
        assertEquals("", AU.cpp_gCE("1a"));
        assertEquals("", AU.cpp_gCE("u"));
        // The offset is in seconds at the current instant, so a daylight-saving shift in effect
        // now is included.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, AU.cpp_gTO());
        assertEquals("com.elrador.mrsuper2", AU.cpp_gBI());
        assertEquals(1, AU.cpp_gBV());
        assertEquals(Build.SUPPORTED_ABIS[0], AU.cpp_gDA());
        assertEquals(36, AU.cpp_gUI().length());
        assertEquals("ABC", AU.cpp_tU("aBc"));
        assertEquals("abc", AU.cpp_tL("aBc"));

        // Changing ANDROID_ID changes cpp_gDUI, so the id is derived from it on each call rather
        // than kept from the first.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1111");
        String first = AU.cpp_gDUI();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "2222");
        assertNotEquals(first, AU.cpp_gDUI());
    }

    @Test
    public void onlyInstalledPackagesAreKeptInOrder() {
        AppActivity activity = launch();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        // Only the newly installed app and the game itself are installed. com.missing is dropped,
        // and the input order is kept.
        shadowOf(activity.getPackageManager()).installPackage(other);
        assertEquals(Arrays.asList("com.other.app", "com.elrador.mrsuper2"),
                AU.cpp_aAOD(Arrays.asList("com.missing", "com.other.app", "com.elrador.mrsuper2")));
    }

    @Test
    public void screenStaysOnHapticsRunAndTextIsCopied() {
        AppActivity activity = launch();
        AU.cpp_sITD(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AU.cpp_sITD(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View content = activity.findViewById(android.R.id.content);
        assertTrue(AU.cpp_hIA());
        AU.cpp_hIO();
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(content).lastHapticFeedbackPerformed());

        AU.cpp_cTC("copied");
        assertEquals("copied", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void storePageFallsBackToTheWebAndMailHasItsSubjectEncoded() {
        AppActivity activity = launch();
        // With checkActivities on, starting an intent that nothing resolves throws, so each URL
        // gets an explicit resolver.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://play.google.com/store/apps/details?id=com.x";
        // With only the web URL resolvable, cpp_aR opens the store page on the web.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        AU.cpp_aR("com.x");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the market scheme resolves as well, cpp_aR prefers it over the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.x")), new ResolveInfo());
        AU.cpp_aR("com.x");
        assertEquals("market://details?id=com.x", shadowOf(activity).getNextStartedActivity().getDataString());

        // Resolution checks are off again, so the mail intent starts even though no mail app is
        // registered.
        shadowOf(activity.getApplication()).checkActivities(false);
        AU.cpp_oE("help@example.com", "Hi there");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The space in the subject is percent-encoded as %20, not as a plus.
        assertEquals("mailto:help@example.com?subject=Hi%20there", mail.getDataString());
    }

    @Test
    public void httpRequestsReportCodeHeadersAndBody() throws Exception {
        launch();
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server echoes the method and request body, and answers /missing with 404 and no
            // body. Passing -1 as the length tells HttpServer that no body follows.
            byte[] body = exchange.getRequestURI().getPath().equals("/missing") ? new byte[0]
                    : (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Test", "yes");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The first argument is the reference, handed back as the first argument of cMHR so a
            // reply can be matched to its request.
            AU.cpp_mHR("get", base + "/a", "get", Collections.emptyMap(), "");
            List<Object> get = Natives.await("cMHR");
            // The method was given as lower-case "get" but reaches the server as GET.
            assertEquals(Arrays.asList("get", 200L, "GET"), Arrays.asList(get.get(0), get.get(1), get.get(3)));
            // HttpServer normalises header names to a capital first letter and the rest lower
            // case, so X-Test is looked up as X-test.
            assertEquals("yes", new JSONObject((String) get.get(2)).getString("X-test"));

            // Cleared so await sees only the reply to the next request.
            Natives.calls.clear();
            AU.cpp_mHR("post", base + "/a", "post", Collections.singletonMap("Content-Type", "application/json"), "{\"a\":1}");
            assertEquals("POST {\"a\":1}", Natives.await("cMHR").get(3));

            Natives.calls.clear();
            AU.cpp_mHR("missing", base + "/missing", "get", Collections.emptyMap(), "");
            // An error status such as 404 is reported as code -1, not as the status itself.
            assertEquals(-1L, Natives.await("cMHR").get(1));

            Natives.calls.clear();
            AU.cpp_mHR("bad", "not a url", "get", Collections.emptyMap(), "");
            // A URL that cannot be used is reported as code -2.
            assertEquals(-2L, Natives.await("cMHR").get(1));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void nativeLibrariesOfTheApkAreFingerprinted() throws Exception {
        AppActivity activity = launch();
        File apk = new File(activity.getCacheDir(), "app.apk");
        byte[] library = {1, 2, 3};
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(apk))) {
            // The entry sits under lib/ and the first supported ABI, which is where cpp_fL finds
            // the wanted library names.
            jar.putNextEntry(new JarEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/x.so"));
            jar.write(library);
        }
        // cpp_fL reads the APK from sourceDir, so pointing sourceDir at the jar makes this file
        // the one fingerprinted.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        byte[] secret = {9, 9};
        Map<String, List<String>> wanted = new HashMap<>();
        wanted.put("lib", Collections.singletonList("x.so"));
        // The folder key "lib" and the name "x.so" come back as nested JSON objects holding the
        // HMAC of the library bytes.
        assertEquals(hmac(library, secret), new JSONObject(AU.cpp_fL(wanted, secret)).getJSONObject("lib").getString("x.so"));
        // Asking for no libraries gives an empty JSON object.
        assertEquals("{}", AU.cpp_fL(new HashMap<>(), secret));
    }

    @Test
    public void clockChangesReachTheGameOnlyAfterItAsked() {
        AppActivity activity = launch();
        // Before cpp_rFTCN the receiver drops the broadcast, because resetStatics left
        // AU.tReceiverListening false.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(activity.getPackageName()));
        idle();
        assertTrue(Natives.of("cTDCN").isEmpty());

        AU.cpp_rFTCN();
        activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(activity.getPackageName()));
        idle();
        assertEquals(1, Natives.of("cTDCN").size());
    }
}

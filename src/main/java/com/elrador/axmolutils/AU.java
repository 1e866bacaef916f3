/*
 * Static helpers that native code calls on Android: locale, time-zone, ABI and version queries,
 * keep-screen-on, haptics, clipboard, store and mail intents, an asynchronous HTTP request, and an
 * HMAC-SHA256 fingerprint of bundled .so libraries. Most methods fetch the current context from
 * AppActivity or AxmolActivity, so the activity must already exist when they run. cpp_mHR works on
 * its own thread and hands the response, or any exception it catches, back through the native cMHR
 * callback. cpp_fL looks for native libraries in matching split APKs first, then in the base APK,
 * and last in the extracted native library directory.
 */
package com.elrador.axmolutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import com.elrador.cpp.AppActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.axmol.lib.AxmolActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class AU {
    /**
     * Receives the reference given to cpp_mHR, the HTTP status or -1/-2 on failure, the response
     * headers as a JSON object string, the body, and an error message that is empty on success.
     */
    public static native void cMHR(String requestReference, long responseCode, String headers, String body, String errorMessage); // implemented on the native side
    public static native void cTDCN(); // implemented on the native side
    /**
     * Set to true by cpp_rFTCN; nothing in this class resets it to false.
     */
    public static boolean tReceiverListening;

    public static String cpp_gCLC() {
        return Locale.getDefault().toString();
    }

    public static String cpp_gCC() {
        return Locale.getDefault().getCountry();
    }

    public static int cpp_gTO() {
        TimeZone timeZone = TimeZone.getDefault();
        // The offset is taken at the current instant, so daylight saving is included, and it comes
        // back in milliseconds.
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // Converts to seconds; UTC+2 gives 7,200,000 ms / 1000 = 7200.
        offset /= 1000;

        return offset;
    }

    public static String cpp_gBI() {
        return AppActivity.getContext().getPackageName();
    }

    public static String cpp_gUI() {
        return UUID.randomUUID().toString();
    }

    public static String cpp_gDA() {
        // The first entry is the device's preferred ABI, such as "arm64-v8a".
        return Build.SUPPORTED_ABIS[0];
    }

    public static List<String> cpp_aAOD(List<String> ads_network_info) {
        List<String> installedPackages = new ArrayList<String>();
        for (String adNetworkID : ads_network_info){
            Context context = AxmolActivity.getContext();
            PackageManager pkgManager = context.getPackageManager();
            try {
                // Throws NameNotFoundException when the package is not installed, which skips the
                // add. Installed ids keep their input order, and an installed id listed twice is
                // returned twice.
                pkgManager.getPackageGids(adNetworkID);
                installedPackages.add(adNetworkID);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return installedPackages;
    }

    /**
     * Window flags must be changed on the UI thread, so the change is posted there; from another
     * thread this returns before the flag is applied.
     */
    public static void cpp_sITD(boolean keepScreenOn) {
        AxmolActivity activity = (AxmolActivity)AxmolActivity.getContext();
        if (keepScreenOn) {
            activity.runOnUiThread(() -> activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
        else {
            activity.runOnUiThread(() -> activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        }
    }

    public static String cpp_gSV() {
        return Build.VERSION.RELEASE;
    }

    public static int cpp_gBV() {
        int versionNumber = -1;
        try {
            // Any failure in the package lookup leaves the result at -1.
            versionNumber = AxmolActivity.getContext().getPackageManager().getPackageInfo(AxmolActivity.getContext().getPackageName(), 0).versionCode;
        } catch (Exception ex) {
        }
        return versionNumber;
    }

    public static String cpp_gCE(String countryCode) {
        // Convert all characters to uppercase
        String country = countryCode.isEmpty() ? AU.cpp_gCC() : countryCode; // if cpp param country code empty try to retrieve it
        country = country.toUpperCase();
        if (country.length() < 2) {
            return "";
        }
        // Shifts A..Z onto the Unicode regional indicator range, so the pair renders as a flag.
        // For "us", 'U' (0x55) gives 0x55 - 0x41 + 0x1F1E6 = 0x1F1FA and 'S' gives 0x1F1F8. Only
        // the first two characters are used, so "USA" matches "US".
        int firstChar = Character.codePointAt(country, 0) - 0x41 + 0x1F1E6;
        int secondChar = Character.codePointAt(country, 1) - 0x41 + 0x1F1E6;
        // Ensure that the input consists of two letters
        if (Character.isLetter(country.charAt(0)) && Character.isLetter(country.charAt(1))) {
            return new String(Character.toChars(firstChar)).concat(new String(Character.toChars(secondChar)));
        } else {
            // Handle invalid input
            return "";
        }
    }

    public static String cpp_gDUI() {
        String s = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // Hashes the bytes of the ANDROID_ID setting, giving a 32-character lowercase hex
            // string; "" is returned if MD5 is unavailable.
            digest.update(Settings.Secure.getString(AppActivity.getContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                // Masking with 0xFF turns a signed byte into 0..255 so negative bytes format
                // correctly, and %02x pads single digits, e.g. 10 becomes "0a".
                hexString.append(String
                        .format("%02x", 0xFF & messageDigest[i]));
            }
            s = hexString.toString();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    public static boolean cpp_hIA() {
        Activity activity = (AxmolActivity)AxmolActivity.getContext();
        // Reads the setting from the activity's root content view, the same view cpp_hIO vibrates
        // through.
        return activity.findViewById(android.R.id.content).isHapticFeedbackEnabled();
    }

    public static void cpp_hIO() {
        // Does nothing when haptic feedback is disabled on the content view.
        if (!cpp_hIA()) return;
        Activity activity = (AxmolActivity)AxmolActivity.getContext();
        activity.findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    public static String cpp_tU(String str) {
        return str.toUpperCase();
    }

    public static String cpp_tL(String str) {
        return str.toLowerCase();
    }

    public static void cpp_aR(String appPackageName) {
        try {
            // The market: scheme opens an installed store app; when no app handles it, the catch
            // opens the store's web page instead. A failure of that second start is not caught.
            AppActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            AppActivity.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public static void cpp_oE(String supportEmail, String customEmailSubject) {
        // Only the subject is URI-encoded, so spaces or '&' in it cannot break the query; the
        // address is inserted as given.
        String uriText =
                "mailto:"+ supportEmail +
                        "?subject=" + Uri.encode(customEmailSubject);

        Uri uri = Uri.parse(uriText);

        // ACTION_SENDTO with a mailto: URI offers only mail apps; if none is installed the
        // exception is swallowed and nothing happens.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        try {
            AppActivity.getContext().startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    public static void cpp_cTC(String string) {
        ClipboardManager clipboard = (ClipboardManager)AppActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // "Copied Text" is the clip's label; the content is stored as plain text.
        ClipData clip = ClipData.newPlainText("Copied Text", string);
        clipboard.setPrimaryClip(clip);
    }

    public static void cpp_rFTCN() {
        tReceiverListening = true;
    }

    public static void cpp_mHR(String requestReference, String fullPath, String type, Map<String, String> headers, String body) {
        // The request runs on a new thread because Android forbids network I/O on the main thread;
        // the result arrives later through cMHR on this thread.
        Thread t = new Thread() {
            public void run() {
                String inputLine;
                StringBuilder content;
                HttpURLConnection connection;
                try {
                    URL url = new URL(fullPath);
                    connection = (HttpURLConnection) url.openConnection();
                    // The method name is upper-cased, so "post" becomes "POST".
                    connection.setRequestMethod(type.toUpperCase());
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                } catch (Exception errorMessage) {
                    // -2 marks setup failures: a malformed URL, an unknown method, or the
                    // connection failing to open.
                    cMHR(requestReference, -2, "", "", errorMessage.getMessage());
                    return;
                }
                try {
                    try {
                        // for post send that body json
                        if (!body.isEmpty()) {
                            connection.setDoOutput(true);
                            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                            OutputStreamWriter writer = new OutputStreamWriter(out);
                            writer.write(body);
                            writer.flush();
                            writer.close();
                        }
                        else {
                           connection.setDoOutput(false); // for get dont send anything
                        }
                        // stuff retrieved headers into an JSON object
                        JSONObject json = new JSONObject();
                        // Reading the header map makes the connection send the request and read
                        // the response headers.
                        Map<String, List<String>> map = connection.getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                            String key = entry.getKey();
                            // Only the first value of each header is kept, and the null key, which
                            // holds the status line, is skipped.
                            String value = entry.getValue().get(0);
                            if (key != null) {
                                json.put(key, value);
                            }
                        }
                        content = new StringBuilder();
                        // HttpURLConnection.getInputStream throws for status 400 and above, so
                        // those responses reach the -1 branch instead of reporting their status.
                        // Each line is trimmed and the lines are joined with no separator, so "{\n
                        // \"a\": 1\n}" arrives as "{\"a\": 1}".
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                            while ((inputLine = in.readLine()) != null) {
                                content.append(inputLine.trim());
                            }
                        }
                        cMHR(requestReference, connection.getResponseCode(), json.toString(), content.toString(), "");
                    } catch (Exception errorMessage) {
                        // -1 marks failures after the connection exists; the finally block
                        // disconnects on both success and failure.
                        cMHR(requestReference, -1, "", "", errorMessage.getMessage());
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception errorMessage) {
                    // Catches exceptions thrown by disconnect or by the -1 callback itself, and
                    // reports them as -2.
                    cMHR(requestReference, -2, "", "", errorMessage.getMessage());
                }
            }
        };
        t.start();
    }

    /**
     * Streams the input in 4096-byte chunks, so a large library is never held in memory at once.
     * It stores the Base64 MAC, with no line breaks, under entryName and replaces any earlier
     * value with that name. The caller closes the stream.
     */
    private static void putHmac(InputStream is, String entryName, byte[] secret, JSONObject json) throws NoSuchAlgorithmException, InvalidKeyException, IOException, JSONException {
        final Mac hmac256 = Mac.getInstance("HmacSHA256");
        hmac256.init(new SecretKeySpec(secret, "HmacSHA256"));

        final byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer, 0, buffer.length)) != -1) {
            hmac256.update(buffer, 0, n);
        }
        final byte[] mac = hmac256.doFinal();
        json.put(entryName, Base64.encodeToString(mac, Base64.NO_WRAP));
    }

    /**
     * Returns "{}" when there is no "lib" key, otherwise {"lib":{name:hmac,...}} covering only the
     * names in that list, and "" if any exception escapes.
     */
    public static String cpp_fL(Map<String, List<String>> fingerPrinting, byte[] secret) {
        try {
            JSONObject json = new JSONObject();
            if (fingerPrinting.containsKey("lib")) {
                JSONObject libHmacs = new JSONObject();
                String archAbi = Build.SUPPORTED_ABIS[0];
                // "arm64-v8a" becomes "arm64_v8a"; split APK paths are matched against this
                // underscore form by substring.
                String libPath = archAbi.replaceAll("-", "_");
                boolean foundInSplit = false;
                String[] splitPaths = AxmolActivity.getContext().getApplicationInfo().splitSourceDirs;
                if (splitPaths != null) {
                    for (String p : splitPaths) {
                        if (p.contains(libPath)) {
                            foundInSplit = true;
                            JarFile jarFile = null;
                            try {
                                jarFile = new JarFile(p);
                                for (Enumeration<JarEntry> enumEntries = jarFile.entries(); enumEntries.hasMoreElements(); ) {
                                    JarEntry file = enumEntries.nextElement();
                                    if (file.isDirectory() || !file.getName().endsWith(".so")) {
                                        continue;
                                    }
                                    String libName = file.getName();
                                    // Keeps only the file name, e.g. "lib/arm64-v8a/libgame.so"
                                    // becomes "libgame.so".
                                    libName = libName.substring(libName.lastIndexOf(File.separator) + 1);
                                    if (fingerPrinting.get("lib").contains(libName)) {
                                        InputStream is = jarFile.getInputStream(file);
                                        putHmac(is, libName, secret, libHmacs);
                                        is.close();
                                    }
                                }
                            } catch (IOException ignore) { } finally {
                                try {
                                    if (jarFile != null) {
                                        jarFile.close();
                                    }
                                } catch (IOException ignored) { }
                            }
                        }
                    }
                }
                boolean doJar = true;
                if (foundInSplit) { // only check the apk itself if no matching split apk was found
                    doJar = false;
                }
                if (doJar){
                    doJar = false; // from here on records whether the apk held a library for this abi
                    // The base APK is read only when no split path matched the ABI.
                    final String apkPath = AxmolActivity.getContext().getApplicationInfo().sourceDir;
                    JarFile jar = null;
                    try {
                        jar = new JarFile(apkPath);
                        final Enumeration<JarEntry> enumEntries = jar.entries();
                        while (enumEntries.hasMoreElements()) {
                            final JarEntry file = enumEntries.nextElement();
                            String libName = file.getName();
                            libName = libName.substring(libName.lastIndexOf(File.separator) + 1);
                            // Unlike the split scan, base APK entries are filtered on the
                            // hyphenated ABI appearing in the entry path.
                            if (!file.isDirectory() && file.getName().contains(archAbi) && file.getName().endsWith(".so")) {
                                // Set for any .so of this ABI, even one not in the list, so its
                                // presence alone stops the directory fallback.
                                doJar = true;
                                if (fingerPrinting.get("lib").contains(libName)) {
                                    final InputStream is = jar.getInputStream(file);
                                    putHmac(is, libName, secret, libHmacs);
                                    is.close();
                                }
                            }
                        }
                    } catch (IOException ignore) { } finally {
                        try {
                            if(jar != null) {
                                jar.close();
                            }
                        } catch (IOException ignored) { }
                    }
                }

                // fall back to the extracted native library directory
                if (!foundInSplit && !doJar) { // only when neither a split apk nor the apk itself held the libraries
                    // Reached when neither a split APK nor the base APK held a .so for this ABI;
                    // the libraries are then read from disk by file name.
                    String nativelibsdir = AxmolActivity.getContext().getApplicationInfo().nativeLibraryDir;
                    if (nativelibsdir != null) {
                        File[] list = new File(nativelibsdir).listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".so");
                            }
                        });
                        for(int i=0; i < list.length; i++) {
                            if (!list[i].isDirectory() && fingerPrinting.get("lib").contains(list[i].getName())) {
                                InputStream is = new FileInputStream(list[i].getAbsolutePath());
                                putHmac(is, list[i].getName(), secret, libHmacs);
                                is.close();
                            }
                        }
                    }
                }

                // Added even when no library matched, giving an empty "lib" object.
                json.put("lib", libHmacs);
            }
            return json.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }
}

/*
 * Walks the APK's assets and several app directories on a background thread, building a map per
 * section from relative path to a Base64 HMAC-SHA256 of each file. Files with a URL in
 * uploadUrlsBySection are sent by HTTP PUT to that URL. cpp_fHAU picks which sections to walk from
 * listFiles, requiredDirectories and the keys of uploadUrlsBySection, then passes all the maps as
 * one JSON object, with the caller's gid, to native cFHAU. addAssetFilesToMap and addFilesToMap
 * recurse through the tree; for each file they open one stream for hashing and a second for post,
 * which sends it on its own thread. cpp_aDS returns one preferences file as JSON.
 */
package com.elrador.axmolutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.axmol.lib.AxmolActivity;
import org.axmol.lib.AxmolEngine;
import org.json.JSONObject;

public class SM {

    /**
     * Reads the stream to its end in 4 KB chunks and returns the MAC as Base64 without line
     * breaks. Any exception gives "", the same value stored when hashing is off; closing the
     * stream is left to the caller.
     */
    private static String computeHmac(InputStream is, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
            mac.init(secretKey);

            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                mac.update(buffer, 0, bytesRead);
            }

            byte[] macResult = mac.doFinal();
            return Base64.encodeToString(macResult, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each call starts its own thread and sends the stream as the body of an HTTP PUT. The thread
     * owns the stream and closes it, and on an error also drops the connection; errors are only
     * logged.
     */
    private static void post(String path, InputStream is, String uploadUrl) {

        new Thread() {

            public void run() {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(uploadUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    // The body goes out as it is read, with its length known up front, instead of
                    // being buffered whole in memory.
                    urlConnection.setFixedLengthStreamingMode(is.available());

                    urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

                    DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());

                    int bytesRead = 0;
                    byte[] buffer = new byte[4096];


                    while ((bytesRead = is.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();
                    outputStream.close();

                    // Waits for the server's status. For a status of 400 or above, getInputStream
                    // throws IOException, so such a response ends in the catch branch.
                    int responseCode = urlConnection.getResponseCode();

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));

                    StringBuffer stringBuffer = new StringBuffer();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        stringBuffer.append(line);
                    }

                    reader.close();

                    // On success only the file stream is closed here; disconnect is called only in
                    // the catch branch.
                    is.close();

                    Log.d("SM", "Upload file: " + path + " , code: " + responseCode + ", body: " + stringBuffer.toString());

                } catch (IOException e) {
                    Log.d("SM", "Upload error + " + e.toString());

                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * root stays fixed through the recursion while path moves down the tree. Keys are relative to
     * root: with root /data/x, the file /data/x/a/b.txt gets the key a/b.txt, and the directory
     * /data/x/a gets the key a with an empty value.
     */
    private static void addFilesToMap(String root, String path, byte[] secretKey, boolean compute, boolean hmac, Map<String, String> map, Map<String, String> urlMap) {
        try {

            File f = new File(path);
            String prefix = "";
            // When path is root itself there is no separator to strip, so its key becomes "". An
            // APK file passed as root therefore yields a single entry keyed "".
            if (f.getPath().equals(root)) {
                prefix = root;
            } else {
                prefix = root + File.separator;
            }

            String trimmedPath = f.getPath().replaceFirst(prefix, "");

            if (f.isDirectory()) {

                if (compute) {
                    // Directories are recorded with an empty value, so they appear in the map even
                    // when they are empty.
                    map.put(trimmedPath, "");

                }

                File[] list = f.listFiles();

                for (File child : list) {
                    addFilesToMap(root, child.getPath(), secretKey, compute, hmac, map, urlMap);
                }
            } else {

                // This stream is used only for the hash. The upload opens its own stream, because
                // this one may already be at its end and post reads on another thread.
                FileInputStream fis = new FileInputStream(f);


                if (compute) {
                    String value = "";
                    if (hmac) {
                        value = computeHmac(fis, secretKey);
                    }
                    map.put(trimmedPath, value);

                }

                if (urlMap != null && urlMap.containsKey(trimmedPath)) {
                    FileInputStream fis2 = new FileInputStream(f);
                    // Upload URLs are looked up by the same relative key, such as a/b.txt. Uploads
                    // happen whether or not the map is being built.
                    post(trimmedPath, fis2, urlMap.get(trimmedPath));
                }

                fis.close();
            }


        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }

    }

    /**
     * Asset paths have no leading separator, and "" is the asset root. AssetManager.list returns a
     * directory's entries; an empty result is taken to mean a file, so an empty directory also
     * goes down the file branch.
     */
    private static void addAssetFilesToMap(String path, byte[] secretKey, boolean compute, boolean hmac, Map<String, String> map, Map<String, String> urlMap) {

        try {

            AssetManager assetManager = AxmolActivity.getContext().getAssets();
            String[] files = assetManager.list(path);

            if (files.length > 0) {
                if (compute) {
                    // At the top level the asset root itself is recorded under "".
                    map.put(path, "");

                }

                for (String file : files) {

                    String newPath = file;
                    // At the root no separator is added, so a child is keyed as images rather than
                    // /images.
                    if (!path.isEmpty()) {
                        newPath = path + File.separator + file;
                    }

                    addAssetFilesToMap(newPath, secretKey, compute, hmac, map, urlMap);
                }

            } else {

                InputStream is = AxmolActivity.getContext().getAssets().open(path);

                if (compute) {
                    String value = "";
                    if (hmac) {
                        value = computeHmac(is, secretKey);
                    }
                    map.put(path, value);
                }

                if (urlMap != null && urlMap.containsKey(path)) {
                    // A second stream is opened for the upload, because the first is read to its
                    // end by computeHmac.
                    InputStream is2 = AxmolActivity.getContext().getAssets().open(path);
                    post(path, is2, urlMap.get(path));
                }

                is.close();

            }
        } catch (Exception e) {
            Log.d("ERROR", e.getMessage());
        }
    }

    /**
     * listFiles turns on map building and decides whether a section goes into the result; without
     * computeHash every file maps to "". A section is walked when it is listed and required (an
     * empty requiredDirectories means all sections), or when uploadUrlsBySection has a key for it.
     */
    @SuppressWarnings("unused")
    public static void cpp_fHAU(byte[] secretKey, boolean listFiles, boolean computeHash, List<String> requiredDirectories, Map<String, Map<String, String>> uploadUrlsBySection, String gid) {
        Thread t = new Thread() {
            public void run() {
                try {
                    String splitPaths[] = AxmolActivity.getContext().getApplicationInfo().splitSourceDirs;
                    String sourceDir = AxmolActivity.getContext().getApplicationInfo().sourceDir;
                    String nativeLibraryDir = AxmolActivity.getContext().getApplicationInfo().nativeLibraryDir;

                    Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();

                    // For example, with listFiles false and uploadUrlsBySection holding only
                    // "assets", the assets are walked just to start uploads, and the result stays
                    // {}.
                    if ((listFiles && (requiredDirectories.isEmpty() || requiredDirectories.contains("assets"))) || uploadUrlsBySection.containsKey("assets")) {

                        Map<String, String> hashes = new HashMap<String, String>();
                        addAssetFilesToMap("", secretKey, listFiles, computeHash, hashes, uploadUrlsBySection.containsKey("assets") ? uploadUrlsBySection.get("assets") : null);
                        if (listFiles) {
                            outerMap.put("assets", hashes);
                        }
                    }
                    if ((listFiles && (requiredDirectories.isEmpty() || requiredDirectories.contains("writable"))) || uploadUrlsBySection.containsKey("writable")) {

                        Map<String, String> hashes = new HashMap<String, String>();
                        // The writable path is both the root and the starting point, so its keys
                        // are relative to it.
                        addFilesToMap(AxmolEngine.getWritablePath(), AxmolEngine.getWritablePath(), secretKey, listFiles, computeHash, hashes, uploadUrlsBySection.containsKey("writable") ? uploadUrlsBySection.get("writable") : null);
                        if (listFiles) {
                            outerMap.put("writable", hashes);
                        }
                    }

                    if ((listFiles && (requiredDirectories.isEmpty() || requiredDirectories.contains("sourceDir"))) || uploadUrlsBySection.containsKey("sourceDir")) {
                        if (sourceDir != null) {

                            Map<String, String> hashes = new HashMap<String, String>();
                            addFilesToMap(sourceDir, sourceDir, secretKey, listFiles, computeHash, hashes, uploadUrlsBySection.containsKey("sourceDir") ? uploadUrlsBySection.get("sourceDir") : null);
                            if (listFiles) {
                                outerMap.put("sourceDir", hashes);
                            }
                        }
                    }

                    if ((listFiles && (requiredDirectories.isEmpty() || requiredDirectories.contains("nativeLibraryDir"))) || uploadUrlsBySection.containsKey("nativeLibraryDir")) {
                        if (nativeLibraryDir != null) {

                            Map<String, String> hashes = new HashMap<String, String>();
                            addFilesToMap(nativeLibraryDir, nativeLibraryDir, secretKey, listFiles, computeHash, hashes, uploadUrlsBySection.containsKey("nativeLibraryDir") ? uploadUrlsBySection.get("nativeLibraryDir") : null);
                            if (listFiles) {
                                outerMap.put("nativeLibraryDir", hashes);
                            }
                        }
                    }

                    // Each split APK gets its own map under its file name, and all of them share
                    // the splitPaths upload map.
                    if ((listFiles && (requiredDirectories.isEmpty() || requiredDirectories.contains("splitPaths"))) || uploadUrlsBySection.containsKey("splitPaths")) {

                        if (splitPaths != null) {
                            for (String spath : splitPaths) {
                                if (spath != null) {
                                    Map<String, String> hashes = new HashMap<String, String>();
                                    addFilesToMap(spath, spath, secretKey, listFiles, computeHash, hashes, uploadUrlsBySection.containsKey("splitPaths") ? uploadUrlsBySection.get("splitPaths") : null);
                                    if (listFiles) {
                                        outerMap.put(new File(spath).getName(), hashes);
                                    }
                                }
                            }
                        }
                    }

                    // The JSONObject constructor turns the nested maps into nested objects, for
                    // example {"assets":{"":"","images/a.png":"<hmac>"}}.
                    JSONObject jsonObject = new JSONObject(outerMap);
                    // Uploads run on their own threads and may still be in progress when native
                    // code receives this result.
                    cFHAU(gid, jsonObject.toString());
                } catch (Exception e) {
                    // Any failure still sends native code an answer for this gid, as an empty
                    // object.
                    cFHAU(gid, "{}");
                }

            }
        };
        t.start();
    }

    /**
     * Returns every entry of the AXPrefsFile preferences as one JSON object, with each value in
     * its stored type.
     */
    @SuppressWarnings("unused")
    public static String cpp_aDS() {
        SharedPreferences sharedPref = AxmolActivity.getContext().getSharedPreferences("AXPrefsFile", Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject(sharedPref.getAll());
        return jsonObject.toString();
    }

    /**
     * Native callback that receives the gid passed to cpp_fHAU and the JSON result.
     */
    public static native void cFHAU(String id, String map);

}

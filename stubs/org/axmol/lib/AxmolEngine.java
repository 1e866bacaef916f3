/*
 * Stand-in for the Axmol engine's Java helper (org.axmol.lib): only the writable path, which is
 * the app's files directory.
 */
package org.axmol.lib;

public class AxmolEngine {
    public static String getWritablePath() {
        return AxmolActivity.getContext().getFilesDir().getAbsolutePath();
    }
}

/*
 * Stand-in for the HN union SDK's quit listener (com.hn.union.*).
 */
package com.hn.union.hnu.spg.intface;

public interface IHNQuitResultListener {
    void onQuit();
    void onCancel();
}

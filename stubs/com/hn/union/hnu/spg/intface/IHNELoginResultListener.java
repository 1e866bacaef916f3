/*
 * Stand-in for the HN union SDK's sign-in listener (com.hn.union.*).
 */
package com.hn.union.hnu.spg.intface;

import com.hn.union.hnu.spg.model.UserInfo;

public interface IHNELoginResultListener {
    void onSuccess(UserInfo userInfo);
    void onFailure(String errMsg);
}

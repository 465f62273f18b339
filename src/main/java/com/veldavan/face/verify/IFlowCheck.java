/*
 * Lets callers advance the verification flow and ask which flow is current.
 */
package com.veldavan.face.verify;

import android.content.Context;

import java.util.Map;

public interface IFlowCheck {
    boolean gotoNextFlow(Context context, String verifyId, String tokenId, Map<String, Object> params);

    String getCurrentFlow();
}

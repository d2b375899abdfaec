package com.wk.sdk.listener;

/**
 * The listener a game hands to WkSdk; it overrides postDone(flag, map), where flag is 0 for
 * failure, 1 for success and 2 for cancel.
 */
public abstract class WkListener extends WkBaseListener {
}

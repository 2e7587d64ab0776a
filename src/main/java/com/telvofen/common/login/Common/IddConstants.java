/*
 * Holds a shared reference to the AppAuth redirect receiver activity class.
 */
package com.telvofen.common.login.Common;

import net.openid.appauth.RedirectUriReceiverActivity;

public class IddConstants {
    public static Class OPENID_REDIRECT_ACTIVITY = RedirectUriReceiverActivity.class;
}

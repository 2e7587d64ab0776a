/*
 * Loading flag for the email screen: DISABLED locks input.
 */
package com.telvofen.common.login.Fragment

internal enum class FragmentState {
    ENABLED,
    DISABLED
}

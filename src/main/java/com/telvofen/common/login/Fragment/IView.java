/*
 * Marker type for anything a view manager can show; it declares no methods.
 */
package com.telvofen.common.login.Fragment;

public interface IView {
}

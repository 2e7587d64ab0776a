/*
 * Read-only view over a bundle that checks for list values and returns them.
 */
package com.telvofen.common.login.ResultBundle;

import java.util.List;

public interface IBundleReader {
    boolean hasList(String key);
    List getList(String key);
}

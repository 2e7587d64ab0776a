/*
 * Callback for a showcase view being detached, with a flag saying whether it was dismissed.
 */
package com.telvofen.time.ui.view.showcaseview;

public interface IDetachedListener {
    void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed);
}

/*
 * Callbacks for a showcase view being displayed and for it being dismissed.
 */
package com.telvofen.time.ui.view.showcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}

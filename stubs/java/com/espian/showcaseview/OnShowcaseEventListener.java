// Stand-in for the ShowcaseView library's event listener (com.espian.showcaseview, not served by
// any registry).
package com.espian.showcaseview;

public interface OnShowcaseEventListener {

    /** The showcase starts hiding (its fade-out begins). */
    void onShowcaseViewHide(ShowcaseView showcaseView);

    /** The showcase is hidden and removed from its parent. */
    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);
}

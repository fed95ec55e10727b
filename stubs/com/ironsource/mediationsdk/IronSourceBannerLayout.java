/*
 * Takes no banner listener here, unlike the SDK's banner view, which reports load results to one.
 */
package com.ironsource.mediationsdk;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the ironSource ad SDK's banner view (see IronSource): a plain FrameLayout. */
public class IronSourceBannerLayout extends FrameLayout {
    public IronSourceBannerLayout(Context context) {
        super(context);
    }
}

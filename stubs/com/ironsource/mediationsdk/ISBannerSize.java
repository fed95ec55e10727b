/*
 * Only BANNER here, with no dimensions; the SDK's class also has other sizes, each with a width
 * and height.
 */
package com.ironsource.mediationsdk;

/** Stand-in for the ironSource ad SDK's banner size (see IronSource): only the standard banner. */
public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize();
}

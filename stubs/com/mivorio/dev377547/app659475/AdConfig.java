// Stand-in for the outside ad service (named in README.md): it shows no ad.
package com.mivorio.dev377547.app659475;

/**
 * A plain stand-in for the outside ad service's settings: no ad is shown. Only the placements the
 * screens name are kept.
 */
public class AdConfig {

    public enum AdPlacement {
        BANNER,
        CONTENT
    }
}

// Stand-in for the MaterialStyledDialogs library: the look of the dialog's header.
package com.github.javiersantos.materialstyleddialogs.enums;

/**
 * Header styles; the stand-in draws the one it has: the icon above the content.
 */
public enum Style {
    /**
     * The only style here; the library also has HEADER_WITH_TITLE.
     */
    HEADER_WITH_ICON
}

/*
 * Immutable tile description: the constructor fixes the label, the itemId the tap handler goes by,
 * and a drawable resource id for the icon, and the getters only read them back.
 */
package com.drarovik.yiasintelex.models;

import androidx.annotation.DrawableRes;

/**
 * A tile of the dashboard's quick menu. itemId tells the tap handler which screen to open.
 */
public class QuickMenu {

    private String name;
    private int itemId;
    @DrawableRes
    private int imgItem;

    public QuickMenu(String name, int itemId, @DrawableRes int imgItem) {
        this.name = name;
        this.itemId = itemId;
        this.imgItem = imgItem;
    }

    public String getName() {
        return name;
    }

    public int getItemId() {
        return itemId;
    }

    @DrawableRes
    public int getImgItem() {
        return imgItem;
    }
}

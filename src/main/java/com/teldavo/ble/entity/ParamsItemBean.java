package com.teldavo.ble.entity;

/**
 * One entry of the parameter menu: its id (which screen to open), title and icon drawable.
 */
public class ParamsItemBean {
    private int id;
    private String name;
    /**
     * An int: a drawable resource id, not a loaded image.
     */
    private int iconImg;

    public ParamsItemBean(int id, String name, int iconImg) {
        this.id = id;
        this.name = name;
        this.iconImg = iconImg;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconImg() {
        return iconImg;
    }
}

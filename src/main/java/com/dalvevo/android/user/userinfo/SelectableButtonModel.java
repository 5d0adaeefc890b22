/*
 * A button label fixed at creation with a selected flag, which stays false until setSelected
 * changes it.
 */
package com.dalvevo.android.user.userinfo;

/**
 * One entry of User2Activity's button list.
 */
public class SelectableButtonModel {
    private final String name;
    private boolean selected;

    public SelectableButtonModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

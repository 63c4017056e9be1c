/*
 * Plain holder for one list row: id and name are fixed at construction and only the checked flag
 * changes afterwards, through setIsChecked; id has no getter here.
 */
package com.elvefen.faces.android.ui.setting;

/**
 * One row of the hobby list: its index in the INTEREST array, its name and whether it is chosen.
 */
public class Hobby {

    private final int id;
    private final String name;
    private boolean isChecked;

    public Hobby(int id, String name, boolean isChecked) {
        this.id = id;
        this.name = name;
        this.isChecked = isChecked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}

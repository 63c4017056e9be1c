/*
 * Public-field holder for one navigation entry: id, name, URL, icon URL and info.
 */
package com.quarovex.freeppmobile.android.entity;

public class NavigationItem
{
    public int id;
    public String name;
    public String url;
    public String iconUrl;
    public String info;
}

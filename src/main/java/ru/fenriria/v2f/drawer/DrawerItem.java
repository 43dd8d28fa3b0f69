/*
 * Holds one navigation drawer entry: a text resource, an icon resource, the class to open and
 * optional arguments for it. All values are fixed at construction and only read back through the
 * getters.
 */
package ru.fenriria.v2f.drawer;

import android.os.Bundle;

public class DrawerItem {
    private int mText;
    private int mIcon;
    private Class mFragmentClass;

    private Bundle mArguments;

    public DrawerItem(int text, int icon, Class fragmentClass, Bundle arguments) {
        mText = text;
        mIcon = icon;
        mFragmentClass = fragmentClass;
        mArguments = arguments;
    }

    /**
     * Leaves mArguments null, so getArguments returns null for items built with this constructor.
     */
    public DrawerItem(int text, int icon, Class fragmentClass) {
        mText = text;
        mIcon = icon;
        mFragmentClass = fragmentClass;
    }

    public int getText() {
        return mText;
    }

    public int getIcon() {
        return mIcon;
    }

    public Class getFragmentClass() {
        return mFragmentClass;
    }

    public Bundle getArguments() {
        return mArguments;
    }
}

package com.sollavo.v2.view;

/**
 * The player's actions; only their types are used (ActionBarListener.onActionTapped).
 */
public final class KissActionBar {

    public enum ActionBarItemType {
        GetInTouch, Download, Share
    }

    private KissActionBar() {
    }
}

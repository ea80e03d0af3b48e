package com.appyet.context;

import android.view.View;

/**
 * Hides MainActivity's top panel while the toolbar is hidden, and shows it again with the toolbar
 * when it was hidden here.
 */
public class ToolbarObserver {
    public View topPanel;
    /**
     * Set only when this class hid the panel, so a panel hidden elsewhere is not shown again.
     */
    public boolean panelHidden;

    public void onToolbarHidden() {
        // Nothing happens until MainActivity sets topPanel.
        if (topPanel != null && topPanel.getVisibility() == View.VISIBLE) {
            topPanel.setVisibility(View.GONE);
            panelHidden = true;
        }
    }

    public void onToolbarShown() {
        if (topPanel != null && panelHidden) {
            topPanel.setVisibility(View.VISIBLE);
            panelHidden = false;
        }
    }
}

// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.client.ui;

import javax.swing.JPanel;

/**
 * A tab of the administrator's settings view. Creating one opens no window, so it works headless.
 */
public abstract class AbstractSettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final String tabName;

    public AbstractSettingsPanel(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }

    public abstract void doRefresh();

    public abstract boolean doSave();
}

/*
 * Shows a warning dialog with the unable_to_set_garage_mode text; SettingsFragment posts it 200 ms
 * after dismissing its dialogs when the garage-mode result is an Exception.
 */
package com.tordefen.obd;

class GarageModeErrorRunnable implements Runnable {
    final SettingsFragment fragment;

    GarageModeErrorRunnable(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showMessageDialog(fragment.getApp().getString(R.string.warning),
                fragment.getApp().getString(R.string.unable_to_set_garage_mode), 0, null);
    }
}

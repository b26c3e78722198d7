/*
 * Delayed logout step: logs out through the app controller first, then finishes the fragment's
 * host activity.
 */
package com.tordefen.obd;

class LogoutRunnable implements Runnable {
    final LogoutClickListener clickListener;

    LogoutRunnable(LogoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.fragment.getApp().getController().logout();
        clickListener.fragment.getActivity().finish();
    }
}

package com.tordefen.obd;

import android.content.Intent;

class StartMainActivityRunnable implements Runnable {
    final StartupFragment startupFragment;

    StartMainActivityRunnable(StartupFragment startupfragment) {
        startupFragment = startupfragment;
    }

    public void run() {
        Intent intent = new Intent(startupFragment.getActivity(), MainActivity.class);
        intent.setFlags(0x10000000 | 0x200000 | 0x8000);
        startupFragment.startActivity(intent);
        startupFragment.getActivity().finish();
    }
}

package com.sysabex.sdk;

class InstallRequiredTask implements Runnable {

    final Sysabex owner;

    InstallRequiredTask(Sysabex owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        Sysabex.mHandler.post(new OpenInstallPageTask(this));
    }
}

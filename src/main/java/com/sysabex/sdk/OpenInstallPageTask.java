package com.sysabex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

class OpenInstallPageTask implements Runnable {

    final InstallRequiredTask task;

    OpenInstallPageTask(InstallRequiredTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            WindowManager wm = (WindowManager) task.owner.mApp.getSystemService(Context.WINDOW_SERVICE);
            wm.removeViewImmediate(task.owner.mLockScreen);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://beta.example/m"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            task.owner.mApp.startActivity(intent);

            task.owner.closeUtService();
            task.owner.terminate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

package com.seldania.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 运势播报通知按钮的接收者：暂停 / 恢复与关闭交给正在运行的 BroadcastService，
 * 服务未运行时不做任何事。
 */
public class BroadcastActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BroadcastService service = BroadcastService.getInstance();
        if (service == null) return;
        if (BroadcastService.ACTION_PAUSE.equals(intent.getAction())) {
            service.handlePause();
        } else if (BroadcastService.ACTION_STOP.equals(intent.getAction())) {
            service.handleStop();
        }
    }
}

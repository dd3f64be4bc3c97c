/*
 * Watches vehicle speed while the active order is in a status accepted by
 * StatusCodes.isThreeElevenOrSeven, and above a threshold plays a looping voice prompt and posts
 * code 11 with showAskDialog true. The active order is followed from code 4 broadcasts and
 * replaced from code 10 updates for the same id, and any such change hides the prompt so it can
 * appear again. startAskShown keeps the prompt from restarting on every speed reading; suspended
 * blocks it until the speed falls to the threshold or below. unregisterReceivers hides the prompt
 * and drops all three subscriptions.
 */
package su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import app.events.EventBus;
import app.sound2.SoundPlayer;
import app.status.StatusCodes;

import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.App;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Order;
import su.zenlebex.client64_SemiorochkaVoditelskiiTerminal.model.Rate;

public class QuanetroNotStartedNotificator {
    /**
     * startAskShown is true while the loop plays; suspended is set by suspendNotification and
     * cleared by a low speed reading.
     */
    boolean startAskShown = false;
    boolean suspended = false;

    EventBus stateChannel;
    SoundPlayer voiceNotifier;
    SharedPreferences prefs;
    Order activeOrder;

    /**
     * The subscription ids are kept for unregisterReceivers; each receiver is handled on the main
     * looper.
     */
    ResultReceiver speedReceiver;
    long speedSubscription;
    ResultReceiver activeOrderReceiver;
    long activeOrderSubscription;
    ResultReceiver orderUpdateReceiver;
    long orderUpdateSubscription;

    public QuanetroNotStartedNotificator(SkatService service, EventBus stateChannel, SoundPlayer voiceNotifier) {
        this.stateChannel = stateChannel;
        this.voiceNotifier = voiceNotifier;
        prefs = App.getAppPreferences(service);

        speedSubscription = stateChannel.subscribe("SkatServiceState", 7, speedReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                if (activeOrder == null) return;
                if (StatusCodes.isThreeElevenOrSeven(activeOrder.getStatus())) {
                    double speed = data.getDouble("speed");
                    Rate rate = activeOrder.getRate();
                    // Without a rate a fixed speed threshold is used
                    if (rate == null) {
                        // Example: with no rate, 12 shows the prompt, while exactly 10 counts as
                        // slow, clears the suspension and hides the prompt.
                        if (speed > 10) {
                            showStartAskDialog();
                        } else {
                            suspended = false;
                            cancelPendingStartAsk();
                        }
                    } else {
                        // As in the fixed case, a speed equal to the changeover speed counts as
                        // slow.
                        if (speed > rate.getChangeoverSpeed()) {
                            showStartAskDialog();
                        } else {
                            suspended = false;
                            cancelPendingStartAsk();
                        }
                    }
                }
            }
        });

        activeOrderSubscription = stateChannel.subscribe("SkatServiceState", 4, activeOrderReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int code, Bundle data) {
                data.setClassLoader(Order.class.getClassLoader());
                // The class loader is set first so the Order parcel can be read; an empty bundle
                // means there is no active order.
                activeOrder = data.isEmpty() ? null : data.getParcelable("activeOrder");
                cancelPendingStartAsk();
            }
        });

        orderUpdateSubscription = stateChannel.subscribe("SkatServiceState", 10, orderUpdateReceiver = new ResultReceiver(new Handler(service.getMainLooper())) {
            @Override
            public void onReceiveResult(int code, Bundle data) {
                if (activeOrder == null) return;
                data.setClassLoader(Order.class.getClassLoader());

                int id = data.getInt("orderId");
                // Updates for any other order are ignored.
                if (id != activeOrder.getId()) return;

                Order plainOrder = data.getParcelable("order");
                activeOrder = plainOrder;
                cancelPendingStartAsk();
            }
        });
    }

    /**
     * Turning off the "cfrmNotStartedQuanetro" preference (default true) blocks the prompt
     * entirely.
     */
    private void showStartAskDialog() {
        boolean askDialog = prefs.getBoolean("cfrmNotStartedQuanetro", true);
        if (!askDialog) return;

        if (!suspended && !startAskShown) {
            startAskShown = true;
            voiceNotifier.playLoop("sound:quanetro:start_ask");
            Bundle data = new Bundle();
            data.putBoolean("showAskDialog", true);
            stateChannel.post("SkatServiceState", 11, data);
        }
    }

    private void cancelPendingStartAsk() {
        dismissStartAsk(false);
    }

    /**
     * With hideImmediately false the hide is posted only when a prompt is showing; true always
     * stops the loop and posts the hide.
     */
    private void dismissStartAsk(boolean hideImmediately) {
        if (!hideImmediately && !startAskShown) return;
        startAskShown = false;
        voiceNotifier.stopLoop();
        Bundle data = new Bundle();
        data.putBoolean("showAskDialog", false);
        stateChannel.post("SkatServiceState", 11, data);
    }

    /**
     * Hides a showing prompt and blocks new ones until a speed at or below the threshold clears
     * the flag.
     */
    public void suspendNotification() {
        suspended = true;
        cancelPendingStartAsk();
    }

    /**
     * Stops the sound and hides the dialog even if no prompt was shown, before dropping all three
     * subscriptions.
     */
    public void unregisterReceivers() {
        dismissStartAsk(true);
        stateChannel.unsubscribe("SkatServiceState", 7, speedSubscription);
        stateChannel.unsubscribe("SkatServiceState", 4, activeOrderSubscription);
        stateChannel.unsubscribe("SkatServiceState", 10, orderUpdateSubscription);
    }
}

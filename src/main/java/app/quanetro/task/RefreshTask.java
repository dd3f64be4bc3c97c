/*
 * Saves the controller's state on each tick, without catching up on missed intervals.
 */
package app.quanetro.task;

import app.rentanex.Rentanex;

public class RefreshTask extends PeriodicTask {
    private final Rentanex controller;

    public RefreshTask(Rentanex controller, long refreshDelayMs) {
        super(false, refreshDelayMs);
        this.controller = controller;
    }

    @Override
    public void onTick() {
        controller.saveState();
    }
}

/*
 * Base command: subclasses implement handleCommand, and fire logs the concrete class name with
 * errorCode.
 */
package com.evtelin.analytics;

import android.util.Log;

abstract class CommandBase {
    int errorCode;

    public abstract void handleCommand();

    void fire() {
        Log.d("NSW", getClass().getSimpleName() + " finished, errorCode : " + errorCode);
    }
}

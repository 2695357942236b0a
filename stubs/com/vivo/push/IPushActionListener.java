// Stand-in for the vivo push SDK's IPushActionListener: the outcome of a PushClient action.
package com.vivo.push;

public interface IPushActionListener {
    /** state 0 means the action succeeded. */
    void onStateChanged(int state);
}

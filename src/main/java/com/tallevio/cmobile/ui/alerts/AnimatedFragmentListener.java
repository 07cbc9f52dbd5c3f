/*
 * Callbacks an AnimatedFragment calls on itself being shown or hidden.
 */
package com.tallevio.cmobile.ui.alerts;

public interface AnimatedFragmentListener {
    void onShown(AnimatedFragment fragment);

    void onHidden(AnimatedFragment fragment);
}

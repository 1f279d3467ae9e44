/*
 * Back-press callback, enabled from construction by super(true), that passes every back press to
 * the main activity's hardware-back handler.
 */
package app.mesh;

import androidx.activity.OnBackPressedCallback;

import com.syravia.sovereign.MainActivity;

public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity mainActivity;
    public BackPressCallback(MainActivity mainActivity) {
        super(true);
        this.mainActivity = mainActivity;


    }

    @Override
    public final void handleOnBackPressed() {
        MainActivity.dispatchHardwareBack(this.mainActivity);
    }
}

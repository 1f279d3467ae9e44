/*
 * A placeholder for in-app store updates: a class that cannot be instantiated, whose only method
 * always returns false.
 */
package com.syravia.sovereign;

import android.app.Activity;

public final class GubuStoreUpdateAdapter {

  private GubuStoreUpdateAdapter() {}

  /** In-app updates are not available in this build; always returns false. */
  public static boolean launchPlayInAppUpdate(Activity activity, boolean flexible) {
    return false;
  }
}

/*
 * Fixes the start-up order of every screen: onCreate sets the content layout first and only then
 * runs checkMode, finishing the screen when the check fails. Subclasses supply the layout, the
 * mode check, the title and the list of screen classes. ModeChecker compares a given mode with the
 * app_mode string resource.
 */
package com.PeltaVo.Offline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Base class of the app's screens: puts up the screen's layout and closes a screen that was built
 * for another mode than the app's.
 */
public abstract class AndromoActivity extends Activity {

  public abstract String[] getActivityClasses();

  protected abstract String getActivityTitle();

  protected abstract boolean checkMode();

  protected abstract void setContentLayout();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentLayout();
    if (!this.checkMode())
      this.finish();
  }

  protected void setActivityTitle(int titleId) {
    this.setTitle(titleId);
  }

  /**
   * Tells whether a screen's mode is the app's mode, kept as the string resource app_mode.
   */
  public static class ModeChecker {
    private String appMode; // read on the first call

    public boolean matches(Context context, String mode) {
      // The Context of the first call fixes appMode; later calls reuse it and never read the
      // resource again.
      if (this.appMode == null)
        this.appMode = context.getString(R.string.app_mode);
      // A null mode gives false, since equals(null) is false; a null appMode cannot reach here.
      return this.appMode.equals(mode);
    }
  }
}

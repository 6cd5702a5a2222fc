// Stand-in for the support library's alert dialog, named c in this app, with its builder a:
// backed by the platform's android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c {

  public static class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      this.builder = new AlertDialog.Builder(context);
    }

    public a b(CharSequence message) {
      this.builder.setMessage(message);
      return this;
    }

    public a a(DialogInterface.OnClickListener listener) {
      this.builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    public a b(DialogInterface.OnClickListener listener) {
      this.builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
      this.builder.setOnCancelListener(listener);
      return this;
    }

    public AlertDialog a() {
      return this.builder.create();
    }
  }
}

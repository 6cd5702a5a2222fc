// Stand-in for the support library's permission check class, named a_2 in this app: hands on to
// the platform Context's own check.
package android.support.v4.content;

import android.content.Context;

public class a_2 {

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}

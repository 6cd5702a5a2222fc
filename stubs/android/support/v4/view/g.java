// Stand-in for the support library's menu item helper, named g in this app: b shows an item's
// loading state by expanding its action view, a leaves it by collapsing the view.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

  public static boolean a(MenuItem item) {
    return item.collapseActionView();
  }

  public static boolean b(MenuItem item) {
    return item.expandActionView();
  }
}

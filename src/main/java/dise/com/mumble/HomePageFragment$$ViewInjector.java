/*
 * Binds the quick-return target layout and the two order labels from an inflated view into
 * HomePageFragment; findRequiredView fails, naming the field, when an id is absent.
 */
package dise.com.mumble;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

public class HomePageFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final HomePageFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.footer, "field 'topTargetView'");
    target.topTargetView = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.newLabel, "field 'newLabel'");
    target.newLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.hotLabel, "field 'hotLabel'");
    target.hotLabel = (TextView) view;
  }

  /**
   * Nulls the three bound views; HomePageFragment calls this from onDestroyView.
   */
  public static void reset(HomePageFragment target) {
    target.topTargetView = null;
    target.newLabel = null;
    target.hotLabel = null;
  }
}

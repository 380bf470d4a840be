/*
 * Binds TrendsFragment's four view fields from their layout ids in inject and sets them all back
 * to null in reset. Each lookup goes through findRequiredView, so a missing view stops injection
 * with a message naming the field.
 */
package dise.com.mumble;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TrendsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, TrendsFragment target, Object source) {
    View view;
    // The footer id feeds topTargetView, the quick-return header.
    view = finder.findRequiredView(source, R.id.footer, "field 'topTargetView'");
    target.topTargetView = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.newLabel, "field 'newLabel'");
    target.newLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.hotLabel, "field 'hotLabel'");
    target.hotLabel = (TextView) view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
  }

  public static void reset(TrendsFragment target) {
    target.topTargetView = null;
    target.newLabel = null;
    target.hotLabel = null;
    target.mProgressBar = null;
  }
}

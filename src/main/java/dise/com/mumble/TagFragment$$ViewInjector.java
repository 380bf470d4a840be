/*
 * Binds TagFragment's progress bar from the progressBar view in inject, failing if that view is
 * missing, and clears the reference in reset.
 */
package dise.com.mumble;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

public class TagFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, TagFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
  }

  public static void reset(TagFragment target) {
    target.mProgressBar = null;
  }
}

/*
 * Binds the progress bar in an inflated comments view to CommentFragment; findRequiredView fails,
 * naming the field, if the id is absent, and reset clears it.
 */
package dise.com.mumble;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

public class CommentFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CommentFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
  }

  public static void reset(CommentFragment target) {
    target.mProgressBar = null;
  }
}

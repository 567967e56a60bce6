/*
 * Behaves as the support library's TextInputLayout except that getError reports a two-space string
 * on every call instead of any error set on it.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;

public class FixedHintTextInputLayout extends TextInputLayout {

  public FixedHintTextInputLayout(Context context) {
    super(context);
  }

  public FixedHintTextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FixedHintTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Returns the same two spaces every time, so callers never get null or the set message.
   */
  @Nullable
  @Override
  public CharSequence getError() {
    return "  ";
  }
}

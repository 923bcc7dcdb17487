/*
 * WebView that passes its scroll position to one optional listener. Each scroll change sends the
 * new horizontal and vertical offsets to that listener before the base WebView handles the change.
 * Setting a new listener replaces the old one, and null stops notifications.
 */
package com.norsazo.cooper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollListenableWebView extends WebView
{

  public interface ScrollListener
  {
    void onScrollChanged(int leftPosition, int topPosition);
  }

  private ScrollListener scrollListener;

  public void setScrollListener(ScrollListener listener)
  {
    this.scrollListener = listener;
  }

  public ScrollListenableWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt)
  {
    if (this.scrollListener != null)
    {
      // The old offsets are dropped; only the new left and top positions are passed on.
      this.scrollListener.onScrollChanged(l, t);
    }
    super.onScrollChanged(l, t, oldl, oldt);
  }

}

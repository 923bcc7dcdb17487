/*
 * Lays out children on a grid whose row count divides the container height and whose column width
 * is 1.2 times the row height, so the view's own width grows with the column count. Each child
 * carries its own cell position and span in the nested LayoutParams. onMeasure sizes each child
 * from those spans; onLayout then places it by multiplying cell indices by the row height and
 * column width. setDimensions must be called before the first measure pass, since rows and columns
 * start at zero and both passes divide by them.
 */
package com.norsazo.cooper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class CollectionLayoutView extends RelativeLayout
{

  /**
   * Column width is this multiple of row height.
   */
  private static final double CHILD_ASPECT_RATIO = 1.2d;

  private int rows;
  private int columns;

  public CollectionLayoutView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setDimensions(int rows, int columns)
  {
    this.rows = rows;
    this.columns = columns;
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams layout)
  {
    return layout instanceof LayoutParams;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
    // Row height comes only from the height spec's size, whatever its mode; e.g. 600 px over 3
    // rows gives 200 px rows and, at the 1.2 ratio, 240 px columns.
    double rowHeight = (double) containerHeight / rows;
    double colWidth = CHILD_ASPECT_RATIO * rowHeight;

    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      View child = getChildAt(i);
      // Any child added with other params fails this cast, so children must be added with this
      // class's LayoutParams.
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      // Margins are taken out of the spanned size, so a spanning child's outer edges line up with
      // the cell edges.
      lp.width = (int) colWidth * lp.colSpan - lp.leftMargin - lp.rightMargin;
      lp.height = (int) rowHeight * lp.rowSpan - lp.topMargin - lp.bottomMargin;
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
    }

    // The width is the column width times the column count, e.g. 240 px × 4 columns = 960 px,
    // independent of the width spec.
    int width = (int) Math.round(colWidth * columns);
    setMeasuredDimension(width, containerHeight);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);

    int h = getMeasuredHeight();
    int w = getMeasuredWidth();

    double rowHeight = (double) h / rows;
    // The column width is rederived from the measured width, so it matches the one from onMeasure;
    // e.g. 960 / 4 = 240.
    double colWidth = (double) w / columns;

    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++)
    {
      View child = getChildAt(i);
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      // A child at row 1, column 2 spanning one cell with no margins gets left 480, top 200, right
      // 720, bottom 400 with 200 px rows and 240 px columns.
      l = (int) Math.round(colWidth * lp.column + lp.leftMargin);
      t = (int) Math.round(rowHeight * lp.row + lp.topMargin);
      r = (int) Math.round(colWidth * (lp.column + lp.colSpan) - lp.rightMargin);
      b = (int) Math.round(rowHeight * (lp.row + lp.rowSpan) - lp.bottomMargin);
      child.layout(l, t, r, b);
    }
  }

  public static class LayoutParams extends RelativeLayout.LayoutParams
  {
    public final int row;
    public final int column;
    public final int rowSpan;
    public final int colSpan;

    /**
     * Row and column are zero-based cell indices and the spans count cells; the base width and
     * height of zero are overwritten in onMeasure.
     */
    public LayoutParams(int row, int column, int rowSpan, int colSpan)
    {
      super(0, 0);
      this.row = row;
      this.column = column;
      this.rowSpan = rowSpan;
      this.colSpan = colSpan;
    }
  }
}

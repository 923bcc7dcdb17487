/*
 * Lays out one action button per social interaction in a grid that fills left to right and wraps.
 * setSocialInteractions replaces all children. onMeasure sets buttonWidth from the available
 * width, measures the height from the row count, and then calls setChildLayoutParams to give each
 * child its size and margins before RelativeLayout's own measuring. buttonWidth and the measured
 * width are shared between these steps, so setChildLayoutParams must run after both are set.
 */
package com.norsazo.cooper.connect;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norsazo.cooper.R;
import com.norsazo.cooper.views.CooperActionButton;
import com.google.common.base.Preconditions;

import java.util.List;

public class SocialButtonsGridView extends RelativeLayout {
    
    /**
     * Field initializers run after the superclass constructor, so getContext() is already usable
     * here. buttonWidth starts at the maximum and is recomputed on every measure.
     */
    private int buttonSeparation = getContext().getResources().getDimensionPixelOffset(R.dimen.connect_action_button_margin);
    private int buttonWidth = getContext().getResources().getDimensionPixelSize(R.dimen.connect_action_button_max_width);
    private int buttonHeight = getContext().getResources().getDimensionPixelSize(R.dimen.connect_action_button_height);
    
    public SocialButtonsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setSocialInteractions(List<SocialInteractions.SocialInteraction> socialInteractions) {
        Preconditions.checkNotNull(socialInteractions, "Social interactions cannot be null");
        
        // Clears earlier buttons, so calling this again replaces the grid instead of appending to
        // it.
        removeAllViews();
        
        for (final SocialInteractions.SocialInteraction socialInteraction : socialInteractions) {
            CooperActionButton actionButton = new CooperActionButton(getContext(), null);
            actionButton.setBackgroundColor(socialInteraction.getInteractionColour());
            actionButton.setBackgroundShape(CooperActionButton.BackgroundShape.STYLED);
            actionButton.setTitle(socialInteraction.getInteractionTitle());
            actionButton.setIconDrawable(socialInteraction.getInteractionIcon());
            
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    socialInteraction.getOnClickRunnable().run();
                }
            });
            
            addView(actionButton);
        }
    }

    /**
     * Two buttons are kept side by side when they don't fit at full width. With separation 16 and
     * maximum 300, a width of 500 is below 616, so each button gets (500 - 16) / 2 = 242. A width
     * of 700 keeps 300.
     */
    private int getButtonWidth(int parentWidth) {
        
        int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.connect_action_button_max_width);

        // if they won't both fit, make 'em smaller.
        if (parentWidth < buttonSeparation + ( maxWidth*2)) {
            return (parentWidth - buttonSeparation) / 2;
        } else {
            return maxWidth;
        }
    }

    /**
     * With width 242 and separation 16, column 2 starts at 2 * 258 = 516.
     */
    private int getLeftMarginOfButton(int childColIndex) {
        return childColIndex * (buttonWidth  + buttonSeparation);
    }

    private int getTopMarginOfButton(int childRowIndex ) {
        return childRowIndex * (buttonHeight + buttonSeparation);
    }

    private void setChildLayoutParams() {
        int childColIndex = 0;
        int childRowIndex = 0;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            View v = getChildAt(i);

            RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

            childParams.width = buttonWidth;
            childParams.height = buttonHeight;

            childParams.leftMargin = getLeftMarginOfButton(childColIndex);
            childParams.topMargin = getTopMarginOfButton( childRowIndex );

            // will not `fit' if added
            if ((childParams.leftMargin + childParams.width) > getMeasuredWidth()) {
                childColIndex = 0;
                childRowIndex++;

                childParams.leftMargin = getLeftMarginOfButton(childColIndex);
                childParams.topMargin = getTopMarginOfButton( childRowIndex );
            }

            childColIndex++;
            
            v.setLayoutParams(childParams);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        buttonWidth = getButtonWidth(parentWidth);

        // Adding one separation to the width counts the gap after the last column: (500 + 16) /
        // (242 + 16) = 2 columns.
        int colCount = (parentWidth + buttonSeparation) / (buttonWidth + buttonSeparation);

        int rowCount = (int) Math.ceil(((double)getChildCount()) / colCount);

        // Five children in two columns give ceil(5 / 2) = 3 rows. The final separation is
        // subtracted so there is no gap below the last row.
        int totalHeight = (buttonHeight + buttonSeparation) * rowCount - buttonSeparation;

        setMeasuredDimension(
                resolveSize(parentWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));

        setChildLayoutParams();
        
        // Runs after the children's layout params are set, so RelativeLayout measures them at the
        // new sizes and margins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

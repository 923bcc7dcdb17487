/*
 * A text view that shows its text cut to a set number of characters plus an ellipsis, and switches
 * between the cut and full text on each tap. Every setText call stores the full text, builds the
 * shortened copy and displays one of them according to the trim flag. A listener hears about
 * collapse, expand and whether the text is long enough to cut.
 */
package com.norsazo.cooper.project.overview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.norsazo.cooper.R;

public class ExpandableTextView extends AppCompatTextView {

  private static final String ELLIPSIS = "\u2026";
  /**
   * Used when the layout does not set the trimLength attribute.
   */
  private static final int DEFAULT_TRIM_LENGTH = 200;

  private CharSequence trimmedText;
  private CharSequence originalText;
  private BufferType bufferType;

  /**
   * Starts collapsed, so long text is first shown shortened.
   */
  private boolean trim = true;
  private int trimLength;

  private OnExpandedChangeListener changeListener;

  public ExpandableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
    setTrimLength(typedArray.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH));
    typedArray.recycle();

    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleTextArea();
      }
    });
  }

  public ExpandableTextView(Context context) {
    this(context, null);
  }

  public void toggleTextArea() {
    setTrimmed(!isTrimmed());
    setText();
    notifyToggleState();
    requestFocusFromTouch();
  }

  private void setText() {
    // Shows the shortened or full text with the buffer type from the last setText call.
    super.setText(getDisplayableText(), this.bufferType);
    if(changeListener != null) {
      // Called on every reapply with the current value, whether or not it changed.
      changeListener.onShouldBeTrimmedChanged(shouldBeTrimmed());
    }
  }

  private CharSequence getDisplayableText() {
    return isTrimmed() ? trimmedText : originalText;
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // The full text is kept so that expanding can restore it.
    originalText = text;
    trimmedText = getTrimmedText();
    bufferType = type;
    setText();
    notifyToggleState();
  }

  private CharSequence getTrimmedText() {
    if (shouldBeTrimmed()) {
      // With trimLength 200 and a 250-character text, the first 201 characters are kept,
      // whitespace is stripped from both ends, and the ellipsis is appended.
      return originalText.subSequence(0, trimLength + 1).toString().trim() + ELLIPSIS;
    } else {
      return originalText;
    }
  }

  public boolean shouldBeTrimmed() {
    // Null text, or text no longer than trimLength, is never cut, and getTrimmedText returns it
    // unchanged.
    return originalText != null && originalText.length() > trimLength;
  }

  public CharSequence getOriginalText() {
    return originalText;
  }

  public void setTrimLength(int trimLength) {
    this.trimLength = trimLength;
    // The shortened copy is rebuilt for the new length and redisplayed at once.
    this.trimmedText = getTrimmedText();
    setText();
  }

  public int getTrimLength() {
    return trimLength;
  }

  public boolean isTrimmed() {
    return trim;
  }

  private void setTrimmed(boolean trim) {
    this.trim = trim;
  }

  public void setOnChangeListener(OnExpandedChangeListener changeListener) {
    this.changeListener = changeListener;
    notifyToggleState();
  }

  private void notifyToggleState() {
    if(changeListener != null) {
      if(isTrimmed()) {
        changeListener.onContracted();
      } else {
        changeListener.onExpanded();
      }
    }
  }

  public interface OnExpandedChangeListener {
    void onShouldBeTrimmedChanged(boolean newShouldBeTrimmed);
    void onContracted();
    void onExpanded();
  }
}

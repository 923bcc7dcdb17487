/*
 * Text view that takes its typeface from an injected TypefaceRepository. Both constructors share
 * one setup path that injects the view and reads a typeface variant from XML attributes,
 * defaulting to NORMAL. setTypefaceVariant swaps the typeface later and relies on that injection
 * having happened.
 */
package com.norsazo.cooper.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.norsazo.cooper.CooperApplication;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.TypefaceRepository;

import javax.inject.Inject;

public class ColourSansTextView extends AppCompatTextView
{

  @Inject TypefaceRepository typefaceRepository;

  public ColourSansTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    commonConstructor(context, attrs);
  }

  public ColourSansTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    commonConstructor(context, attrs);
  }

  private void commonConstructor(Context context, AttributeSet attrs)
  {
    // The layout editor preview skips injection and the custom typeface, leaving the default one.
    if (isInEditMode())
    {
      return;
    }
    CooperApplication.get(context).inject(this);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
    // The attribute holds an enum ordinal; it indexes TypefaceVariant.values(), so it must lie
    // within the enum's range.
    int variant = attributes.getInt(R.styleable.Typeface_typefaceVariant,
                                    TypefaceRepository.TypefaceVariant.NORMAL.ordinal());
    attributes.recycle();

    setTypeface(typefaceRepository.getTypefaceForTitle(TypefaceRepository.TypefaceVariant.values()[variant]));
  }

  /**
   * In edit mode typefaceRepository stays null, so this call needs a running application.
   */
  public void setTypefaceVariant(TypefaceRepository.TypefaceVariant variant)
  {
    setTypeface(typefaceRepository.getTypefaceForTitle(variant));
  }
}

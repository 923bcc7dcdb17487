/*
 * Colour chip: a RelativeLayout whose background is a filled shape in the chosen colour, with a
 * full-size TextView label over it. A colour comes either from a Colour with localised name and
 * code or from a raw RGB triple with a title, which is then marked CUSTOM. Each setter stores rgb,
 * title and code, then redraws the background and rebuilds the label. The background is rebuilt on
 * every measure pass, because the shape needs the measured size. The label comes from a string
 * template with {name}, {code} and {lrv} placeholders, where {lrv} holds two digits taken from the
 * code.
 */
package com.norsazo.cooper.views;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.InterfaceStyle;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaintColourView extends RelativeLayout
{

  public enum ChipSize
  {
    SMALL, MEDIUM, LARGE
  }

  private Colour colour = Colour.NONE;

  private int[] rgb = { 0, 0, 0 };
  private String title = "";
  private String code = "";
  private ChipSize chipSize;
  private InterfaceStyle overrideStyle;

  private TextView chipLabel;

  /**
   * The first capture group is the two digits after a two-digit, two-character prefix and an
   * optional space, before a slash and three digits; e.g. "12AB 34/567" yields "34".
   */
  private static Pattern lrvFromMpnPattern = Pattern.compile("\\d{2}\\w{2}\\s?(\\d{2})/\\d{3}");

  public PaintColourView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    // The label must exist before setSize runs below, since setSize styles it and sets its text.
    chipLabel = new TextView(context);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.PaintColourView);
    // The size attribute is a ChipSize ordinal, LARGE when absent.
    int chipSizeOrdinal = attributes.getInt(R.styleable.PaintColourView_size, ChipSize.LARGE.ordinal());
    this.setSize(ChipSize.values()[chipSizeOrdinal]);
    attributes.recycle();

    this.addView(chipLabel, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setOverrideInterfaceStyle(InterfaceStyle style)
  {
    this.overrideStyle = style;
  }

  public void setSize(ChipSize chipSize)
  {
    this.chipSize = chipSize;

    int padding = 0;

    switch (chipSize)
    {

      case SMALL:
        this.chipLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.small_chip_text_size));
        padding = (int) getResources().getDimension(R.dimen.small_chip_padding);
        break;

      case MEDIUM:
        this.chipLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.medium_chip_text_size));
        padding = (int) getResources().getDimension(R.dimen.medium_chip_padding);
        break;

      case LARGE:
        this.chipLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.large_chip_text_size));
        padding = (int) getResources().getDimension(R.dimen.large_chip_padding);
        break;
    }

    this.chipLabel.setPadding(padding, padding, padding, padding);

    // Reapplying the text lets a size change switch between the small and single label templates.
    updateLabelText();
  }

  private Rect getBackgroundBounds()
  {
    // Before the first measure pass this is a 0×0 rect.
    return new Rect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
  }

  private void updateBackground()
  {
    if (this.colour != Colour.NONE)
    {
      // An explicit override style wins over the style derived from the context.
      InterfaceStyle style = this.overrideStyle == null ? InterfaceStyle.from(getContext()) : this.overrideStyle;
      ShapeDrawable backgroundDrawable = style.getShapeDrawableForBounds(getBackgroundBounds());

      backgroundDrawable.getPaint().setStyle(Paint.Style.FILL);
      backgroundDrawable.getPaint().setARGB(255, this.rgb[0], this.rgb[1], this.rgb[2]);
      this.setBackgroundDrawable(backgroundDrawable);

      // Text colour is changed only for a real colour; with NONE the label keeps its last colour,
      // while its text is cleared.
      this.chipLabel.setTextColor(complementaryTextColour(this.rgb));
    }
    else
    {
      // Zero is fully transparent, so a NONE chip shows no fill.
      this.setBackgroundColor(0);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    this.updateBackground();
  }

  public void setColour(DataLocalization dataLocalization, Colour colour)
  {
    this.colour = checkNotNull(colour);

    // For NONE the previous RGB values are left as they were; the background is not drawn for NONE
    // anyway.
    if (colour != Colour.NONE)
    {
      this.rgb[0] = colour.getRed();
      this.rgb[1] = colour.getGreen();
      this.rgb[2] = colour.getBlue();
    }

    this.title = dataLocalization.getLocalizedColourName(colour);
    this.code = colour.getCode();

    this.updateBackground();
    this.updateLabelText();
  }

  public void setColour(int[] rgb, String title)
  {
    checkArgument(rgb.length == 3, "RGB must be three integers");
    checkArgument(rgb[0] >= 0 && rgb[0] <= 255, "Red must be between 0 and 255");
    checkArgument(rgb[1] >= 0 && rgb[1] <= 255, "Green must be between 0 and 255");
    checkArgument(rgb[2] >= 0 && rgb[2] <= 255, "Blue must be between 0 and 255");

    // Any raw RGB chip is CUSTOM with an empty code, so its label gets no code and no LRV.
    this.colour = Colour.CUSTOM;
    this.rgb = rgb;
    this.title = checkNotNull(title, "Title cannot be null");
    this.code = "";

    this.updateBackground();
    this.updateLabelText();
  }

  public Colour getColour()
  {
    return colour;
  }

  private void updateLabelText()
  {
    if (colour != Colour.NONE)
    {

      int chipLabelRid = 0;

      switch (chipSize)
      {

        case SMALL:
          chipLabelRid = R.string.chipLabelSingleSmall;
          break;

        case MEDIUM:
        case LARGE:
          chipLabelRid = R.string.chipLabelSingle;
          break;
      }

      // The title and code are filled into the size-dependent template together with the LRV
      // template from resources.
      this.chipLabel.setText(formatChipLabel(getContext().getString(chipLabelRid),
                                             getContext().getString(R.string.lrvTemplate), this.title, this.code));
    }
    else
    {
      this.chipLabel.setText("");
    }
  }

  private static String lrvFromCode(String code)
  {
    Matcher codeMatcher = lrvFromMpnPattern.matcher(code);
    // Returns null when the code holds no matching pattern, which formatChipLabel uses to drop the
    // {lrv} placeholder.
    return codeMatcher.find() ? codeMatcher.group(1) : null;
  }

  public static String formatChipLabel(DataLocalization localization, String template, String lrvTemplate,
          Colour colour)
  {
    return formatChipLabel(template, lrvTemplate, localization.getLocalizedColourName(colour), colour.getCode());
  }

  public static String formatChipLabel(String template, String lrvTemplate, String title, String code)
  {
    String lrv = lrvFromCode(code);
    // The LRV template is filled through String.format with the extracted digits as its one
    // argument.
    String lrvLabel = (lrv == null) ? "" : String.format(lrvTemplate, lrv);

    boolean templateUsesCode = template.contains("{name}") && template.contains("{code}");
    boolean titleAndCodeIdentical = code.toUpperCase(Locale.getDefault())
                                        .equals(title.toUpperCase(Locale.getDefault()));
    if (templateUsesCode && titleAndCodeIdentical)
    {
      // When the name and code read the same, ignoring case, the {code} placeholder and one
      // newline just before it are removed so the value is not shown twice.
      template = template.replaceAll("[\\n]?\\{code\\}", "");
    }

    boolean templateUsesLrv = template.contains("{lrv}");
    boolean lrvAvailable = lrv != null;
    if (templateUsesLrv && !lrvAvailable)
    {
      // Removes {lrv} along with one optional leading whitespace or hyphen and one more
      // whitespace; e.g. "{name} {lrv}" becomes "{name}".
      template = template.replaceAll("[\\s-]?\\s?\\{lrv\\}", "");
    }

    // Placeholders are replaced literally, so a title containing "{code}" or "{lrv}" would itself
    // be replaced by the later calls.
    return template.replace("{name}", title).replace("{code}", code).replace("{lrv}", lrvLabel);
  }

  // Returns dark grey text for light backgrounds and white text otherwise.
  public static int complementaryTextColour(int[] bgRgb)
  {
    // The cutoff is a plain channel sum; e.g. 200 + 200 + 100 = 500 exceeds 450 and gives the dark
    // grey, while 100 + 150 + 200 = 450 gives white.
    return bgRgb[0] + bgRgb[1] + bgRgb[2] > 450 ? 0xFF444444 : 0xFFFFFFFF;
  }
}

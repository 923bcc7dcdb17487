/*
 * Shows a dialog with one image button per palette id and reports a tapped id, or a press of the
 * cancel button, to the target fragment. The ids travel in the arguments bundle and the callback
 * receiver is set as the target fragment, so both are restored when the dialog is recreated. The
 * listener is looked up on every callback, and a no-op one stands in when the target does not
 * implement it. Nothing in this class dismisses the dialog after a palette tap, so that is left to
 * the listener.
 */
package com.norsazo.cooper.colour;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseDialogFragment;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.BitmapMasker;
import com.norsazo.cooper.infrastructure.LocalBitmapLoader;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ColourPaletteSelectionDialogFragment extends BaseDialogFragment {
  private List<String> paletteIds;

  /**
   * Implemented by the target fragment; onPaletteIdSelected receives one of the ids given to
   * newInstance.
   */
  public interface ColourPaletteSelectionListener {
    void onPaletteIdSelected(String paletteId);
    void onCancelPaletteSelection();
  }

  /**
   * The bound on T makes the caller pass a Fragment that also implements the listener. The ids are
   * copied into an ArrayList because the bundle stores only that type, and this class does not
   * read the request code 0.
   */
  public static <T extends Fragment & ColourPaletteSelectionListener> ColourPaletteSelectionDialogFragment newInstance(List<String> paletteIds, T targetFragment) {
    ColourPaletteSelectionDialogFragment fragment = new ColourPaletteSelectionDialogFragment();
    Bundle args = new Bundle();
    args.putStringArrayList("com.norsazo.cooper.PALETTE_IDS", Lists.newArrayList(paletteIds));
    fragment.setArguments(args);
    fragment.setTargetFragment(targetFragment, 0);
    return fragment;
  }

  private ColourPaletteSelectionListener getDialogListener() {
    // Read on every call rather than cached, so the listener follows the target fragment after
    // recreation.
    Fragment targetFragment = getTargetFragment();
    ColourPaletteSelectionListener listener;
    if (targetFragment instanceof ColourPaletteSelectionListener) {
      listener = (ColourPaletteSelectionListener) targetFragment;
    } else {
      // Return dummy listener so we don't need null checks everywhere.
      listener = DUMMY_LISTENER;
    }
    return listener;
  }
  private static final ColourPaletteSelectionListener DUMMY_LISTENER = new ColourPaletteSelectionListener() {
    @Override public void onPaletteIdSelected(String paletteId) {
    }

    @Override
    public void onCancelPaletteSelection() {
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    if (arguments != null) {
      // onCreateDialog iterates this list, so the arguments built by newInstance are required.
      paletteIds = arguments.getStringArrayList("com.norsazo.cooper.PALETTE_IDS");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The width comes from a dimension resource and the height wraps the buttons; the dialog
    // window exists by the time onResume runs.
    int width = getResources().getDimensionPixelSize(R.dimen.choose_palette_dialog_width);
    getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(
        getActivity(), getString(R.string.title_choose_palette_dialog), 0);

    View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_choose_palette, null);

    final ViewGroup paletteLayout = (ViewGroup) contentView.findViewById(R.id.palette_layout);
    // Buttons are added in the order of paletteIds.
    for (String paletteId : paletteIds) {
      paletteLayout.addView(createPaletteButton(paletteId));
    }

    builder.setView(contentView);

    // As with any AlertDialog button, a press also dismisses the dialog after the listener hears
    // of the cancel.
    builder.setNegativeButton(R.string.button_choose_palette_cancel, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        getDialogListener().onCancelPaletteSelection();
      }
    });

    return builder.create();
  }

  /**
   * The paletteId is captured by the click handler, so each button reports its own palette.
   */
  private View createPaletteButton(final String paletteId) {
    ImageView paletteButton = new ImageView(getActivity());

    int width = getResources().getDimensionPixelSize(R.dimen.choose_palette_image_width);
    // The width uses getDimensionPixelSize, which rounds and keeps at least one pixel, while the
    // height and margin use getDimensionPixelOffset, which truncates.
    int height = getResources().getDimensionPixelOffset(R.dimen.choose_palette_image_height);
    int margin = getResources().getDimensionPixelOffset(R.dimen.choose_palette_image_margin);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
    layoutParams.setMargins(margin, margin, margin, margin);
    paletteButton.setLayoutParams(layoutParams);

    paletteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        getDialogListener().onPaletteIdSelected(paletteId);
      }
    });

    // The icon at palette/<id>_palette_icon.png in the assets is passed through BitmapMasker and
    // loaded into the button asynchronously.
    String bitmapPath = String.format("palette/%s_palette_icon.png", paletteId);
    Uri uri = LocalBitmapLoader.getUriForBitmapFromAssets(getActivity(), bitmapPath);
    Picasso.get().load(uri)
        .transform(new BitmapMasker(getActivity()))
        .into(paletteButton);

    return paletteButton;
  }

  @Override
  public String getAnalyticsName() {
    return "ColourPaletteSelection";
  }
}

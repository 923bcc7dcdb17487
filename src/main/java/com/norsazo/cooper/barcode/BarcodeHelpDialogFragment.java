/*
 * Declares a barcode help dialog that adds nothing to DialogFragment.
 */
package com.norsazo.cooper.barcode;

import androidx.fragment.app.DialogFragment;

public class BarcodeHelpDialogFragment extends DialogFragment {
}

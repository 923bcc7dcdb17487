/*
 * Builds the rating prompt from a custom layout with rate, remind and no-thanks buttons and
 * optional Twitter and Facebook buttons, and reports each press to a listener as a SelectedOption.
 * The listener is the host activity if it implements RateAppPromptDialogListener; otherwise, and
 * after detach, a do-nothing listener is used, so a press never calls through null. Pressing a
 * button does not dismiss the dialog itself; the listener receives the fragment so it can do that.
 * The social buttons appear only when SocialEngagement reports the matching account.
 */
package com.norsazo.cooper.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseDialogFragment;
import com.norsazo.cooper.connect.SocialEngagement;
import com.norsazo.cooper.infrastructure.AlertDialogs;

import javax.inject.Inject;

public class RateAppPromptDialogFragment extends BaseDialogFragment {

    /**
     * A shared no-op listener used whenever no activity listener is attached.
     */
    private static final RateAppPromptDialogListener DUMMY_LISTENER = new RateAppPromptDialogListener() {
        @Override
        public void onClick(DialogFragment dialog, SelectedOption op) {}
    };

    /**
     * Starts as the no-op listener, so a press before attach does nothing.
     */
    private RateAppPromptDialogListener listener = DUMMY_LISTENER;
    /**
     * Filled by injection and read throughout onCreateDialog.
     */
    @Inject SocialEngagement socialEngagement;

    public interface RateAppPromptDialogListener {
        void onClick(DialogFragment dialog, SelectedOption op);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the interface leaves the no-op listener in place, so
        // presses are ignored.
        if (activity instanceof RateAppPromptDialogListener) {
            listener = (RateAppPromptDialogListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting on detach drops the reference to the old activity.
        listener = DUMMY_LISTENER;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        String appName = getString(R.string.app_name);
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(getActivity(),
                getString(R.string.title_rating, appName), 0);

        // Setup view
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_rate_app_prompt, null);
        ((Button) view.findViewById(R.id.button_rating_rate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this fragment so the listener can dismiss it.
                listener.onClick(RateAppPromptDialogFragment.this, SelectedOption.RATE);
            }
        });
        ((Button) view.findViewById(R.id.button_rating_remind)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(RateAppPromptDialogFragment.this, SelectedOption.REMIND);
            }
        });
        ((Button) view.findViewById(R.id.button_rating_no_thanks)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(RateAppPromptDialogFragment.this, SelectedOption.NO_THANKS);
            }
        });

        Button twitterButton = (Button) view.findViewById(R.id.button_social_twitter);
        // The button label includes the Twitter handle; with no account the button is removed from
        // the layout.
        if (socialEngagement.hasTwitterAccount()) {
            twitterButton.setText(getResources().getString(R.string.button_social_follow_twitter, socialEngagement.getTwitterHandle()));
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(RateAppPromptDialogFragment.this, SelectedOption.TWITTER);
                }
            });
        } else {
            twitterButton.setVisibility(View.GONE);
        }

        Button facebookButton = (Button) view.findViewById(R.id.button_social_facebook);
        // Same pattern as Twitter, with the Facebook page in the label.
        if (socialEngagement.hasFacebookAccount()) {
            facebookButton.setText(getResources().getString(R.string.button_social_like_facebook, socialEngagement.getFacebookPage()));
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onClick(RateAppPromptDialogFragment.this, SelectedOption.FACEBOOK);
                }
            });
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        // The separator is hidden only when both social buttons are gone, leaving nothing below
        // it.
        if (!(socialEngagement.hasFacebookAccount() || socialEngagement.hasTwitterAccount())) {
            view.findViewById(R.id.line).setVisibility(View.GONE);
        }

        builder.setView(view);
        // DialogFragment shows the dialog returned here.
        return builder.create();
    }

    @Override
    public String getAnalyticsName() {
        return "RateAppPrompt";
    }

    public enum SelectedOption {
        RATE, REMIND, NO_THANKS, TWITTER, FACEBOOK
    }
}

/*
 * Builds the "connect" screen: a version label, buttons for newsletter signup, a feedback email, a
 * hotline call, legal text, acknowledgements and settings, plus a grid of social buttons. All
 * wiring happens in onViewCreated, and each button starts an activity or intent when tapped. The
 * newsletter section is hidden when the newsletter account controller cannot register. The hotline
 * button is hidden when the device cannot place calls or the number is blank.
 */
package com.norsazo.cooper.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsazo.cooper.PackageInformation;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountControllerFactory;
import com.norsazo.cooper.account.AccountType;
import com.norsazo.cooper.account.RegistrationActivity;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.Telephony;
import com.norsazo.cooper.infrastructure.HTMLViewActivity;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.inject.Inject;

public class ConnectFragment extends BaseFragment {
    @Override
    public String getTitle() {
        return getString(R.string.title_tab_connect);
    }
    
    @Inject
    SocialInteractions socialInteractions;
    
    @Inject
    AccountControllerFactory accountControllerFactory;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater localInflater = LayoutInflater.from(getActivity());
        return localInflater.inflate(R.layout.fragment_connect_with_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        ((TextView) view.findViewById(R.id.version_text_view)).setText(getFormattedVersion());
        
        // Only the surrounding layout is hidden; the button inside still gets its click listener
        // below.
        if (!accountControllerFactory.getAccountControllerWithType(AccountType.NEWSLETTER).canRegister()) {
            view.findViewById(R.id.newsletter_signup_layout).setVisibility(View.GONE);
        }
        
        view.findViewById(R.id.newsletter_signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewsletterSignup();
            }
        });
        
        view.findViewById(R.id.share_feedback_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedback();
            }
        });
        
        final String hotlineNumber = getString(R.string.hotlinePhoneNumber);
        // A number that is empty or only whitespace counts as missing.
        if (!Telephony.deviceCanMakePhoneCalls(getActivity()) || hotlineNumber.trim().length() <= 0) {
            view.findViewById(R.id.call_hotline_button).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.call_hotline_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = Telephony.getDialIntent(hotlineNumber);
                    startActivity(intent);  
                }
            });
        }
        
        view.findViewById(R.id.button_legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLegal();
            } 
        });
        
        view.findViewById(R.id.button_acknowledgements).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAcknowledgements();
            } 
        });
        
        view.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            } 
        });
        
        SocialButtonsGridView socialButtonsGridView = (SocialButtonsGridView) view.findViewById(R.id.social_buttons_grid);
        // The grid rebuilds its buttons from this list, and it rejects a null list.
        socialButtonsGridView.setSocialInteractions(socialInteractions.getSocialInteractions());
    }
    
    /**
     * Produces text such as "2.3.1  (57)", with two spaces before the build number. Locale.US
     * keeps the digits in ASCII whatever the device locale.
     */
    private String getFormattedVersion() {
        String versionNumber = PackageInformation.getVersionNumber(getActivity());
        int buildNumber = PackageInformation.getBuildNumber(getActivity());
        return String.format(Locale.US, "%s  (%d)", versionNumber, buildNumber);
    }
    
    private void showNewsletterSignup() {
        Intent intent = RegistrationActivity.getIntent(getActivity(), AccountType.NEWSLETTER);
        startActivity(intent);
    }
    
    /**
     * The body starts with diagnostic lines, for example "app-id: <package>", "v: 2.3.1  (57)" and
     * "lang: en_US", then three line breaks, then the localized message.
     */
    private void sendFeedback() {
        StringBuilder emailBody = new StringBuilder();
        emailBody.append("app-id: ").append(getActivity().getPackageName()).append("\n");
        emailBody.append("v: ").append(getFormattedVersion()).append("\n");
        emailBody.append("lang: ").append(Locale.getDefault().toString()).append("\n\n\n");
        emailBody.append(getString(R.string.feedback_email_body)).append("\n\n");
        
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients, even for a single address.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedbackEmailAddress) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody.toString());
        emailIntent.setType("plain/text");
        startActivity(emailIntent);
    }
    
    /**
     * Looks up a raw resource by name at run time. getIdentifier returns 0 when no raw resource of
     * that name exists in the package.
     */
    int rawIdForName(String filename) {
        return getResources().getIdentifier(filename, "raw", getActivity().getPackageName());
    }

    /**
     * Unlike the acknowledgements page, this page is found by name instead of through a compiled
     * R.raw reference.
     */
    private void showLegal() {
        startActivity(HTMLViewActivity.createIntent(getActivity(), getString(R.string.connect_legal), rawIdForName("legal")));
    }

    private void showAcknowledgements() {
        Intent intent = HTMLViewActivity.createIntent(getActivity(), getString(R.string.connect_acknowledgements), R.raw.acknowledgements);
        
        // The size parameters are added only when a "brands" raw resource exists. They travel
        // under the "Template Parameters" extra as a 287 by 143 map.
        if (rawIdForName("brands") != 0) {
            intent.putExtra(
                    "Template Parameters",
                    new ImmutableMap.Builder<String, Object>()
                    .put("brands_width", 287)
                    .put("brands_height", 143)
                    .build());
        }

        startActivity(intent);
    }
    
    private void showSettings() {
        Intent intent = new Intent(getActivity(), ApplicationSettingsActivity.class);
        startActivity(intent);
    }
    
    @Override
    public String getAnalyticsName() {
        return "Connect";
    }
}

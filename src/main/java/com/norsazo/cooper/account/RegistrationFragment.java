/*
 * Builds the registration form for one account type: every field view is looked up, fields the
 * controller neither requires nor lists as optional are hidden, and optional ones are marked. The
 * marketing and terms checkboxes get descriptions built from string resources, with tagged parts
 * turned into links. Submitting copies the shown fields into FormData, lets the controller
 * validate it, and then either registers behind a progress dialog or marks the failed views and
 * posts the error message on the bus. After a successful registration a dialog is shown whose OK
 * button finishes the activity.
 */
package com.norsazo.cooper.account;

import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_PASSWORD;
import static com.norsazo.cooper.account.AccountController.AccountField.EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.FIRST_NAME;
import static com.norsazo.cooper.account.AccountController.AccountField.LAST_NAME;
import static com.norsazo.cooper.account.AccountController.AccountField.MARKETING;
import static com.norsazo.cooper.account.AccountController.AccountField.PASSWORD;
import static com.norsazo.cooper.account.AccountController.AccountField.TERMS_CONDITIONS;
import static com.norsazo.cooper.account.AccountController.AccountField.TITLE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.account.errors.AccountError;
import com.norsazo.cooper.account.errors.RegistrationEntitiesError;
import com.norsazo.cooper.account.errors.UserDisplayableError;
import com.norsazo.cooper.base.DataLocalization;
import com.norsazo.cooper.base.Keyboard;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.views.FormCheckBoxView;
import com.norsazo.cooper.views.FormView;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.squareup.otto.Bus;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.inject.Inject;

public class RegistrationFragment extends ProgressFragment {

    /**
     * Key for the AccountType argument; it differs from the key LogInFragment uses, so each
     * fragment must be created by its own newInstance.
     */
    private static final String ACCOUNT_CONTROLLER_TYPE_ARG = "com.norsazo.cooper.ACCOUNT_CONTROLLER_TYPE";

    @Inject
    AccountControllerFactory accountControllerFactory;

    @Inject
    DataLocalization dataLocalization;

    @Inject
    Bus bus;

    private AccountController accountController;
    /**
     * Filled in onViewCreated with one view per AccountField; later loops look up views by field
     * and expect each one to be present.
     */
    private EnumMap<AccountController.AccountField, FormView> formViewsByField = Maps.newEnumMap(AccountController.AccountField.class);
    private EnumSet<AccountController.AccountField> optionalFields;
    private EnumSet<AccountController.AccountField> allFields;

    public static RegistrationFragment newInstance(AccountType accountType) {
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(ACCOUNT_CONTROLLER_TYPE_ARG, accountType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(getAccountController().getRegistrationFragmentTitleRes());
    }

    private AccountController getAccountController() {
        if (accountController == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                AccountType type = (AccountType) arguments
                        .getSerializable(ACCOUNT_CONTROLLER_TYPE_ARG);
                accountController = accountControllerFactory.getAccountControllerWithType(type);
            }
        }
        return accountController;
    }

    /**
     * Cached after the first read, so the controller is asked only once per fragment instance.
     */
    public EnumSet<AccountController.AccountField> getOptionalFields() {
        if (optionalFields == null) {
            optionalFields = getAccountController().getOptionalRegistrationFields();
        }
        return optionalFields;
    }

    /**
     * Union of required and optional fields, computed once: the optional fields are added into the
     * set returned by getRequiredRegistrationFields, and that set is kept as allFields.
     */
    private EnumSet<AccountController.AccountField> getAllFields() {
        if (allFields == null) {
            EnumSet<AccountController.AccountField> mandatoryFields = getAccountController()
                    .getRequiredRegistrationFields();
            mandatoryFields.addAll(getOptionalFields());
            allFields = mandatoryFields;
        }
        return allFields;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_registration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every AccountField gets a view here, which the loop below relies on.
        formViewsByField.put(TITLE, (FormView) view.findViewById(R.id.title_field));
        formViewsByField.put(FIRST_NAME, (FormView) view.findViewById(R.id.first_name_field));
        formViewsByField.put(LAST_NAME, (FormView) view.findViewById(R.id.last_name_field));
        formViewsByField.put(EMAIL, (FormView) view.findViewById(R.id.email_field));
        formViewsByField.put(CONFIRM_EMAIL, (FormView) view.findViewById(R.id.confirm_email_field));
        formViewsByField.put(PASSWORD, (FormView) view.findViewById(R.id.password_field));
        formViewsByField.put(CONFIRM_PASSWORD, (FormView) view.findViewById(R.id.confirm_password_field));
        formViewsByField.put(MARKETING, (FormView) view.findViewById(R.id.marketing_field));
        formViewsByField.put(TERMS_CONDITIONS, (FormView) view.findViewById(R.id.term_conditions_field));
        ((FormCheckBoxView) formViewsByField.get(MARKETING)).setDescription(getMarketingDescription());
        ((FormCheckBoxView) formViewsByField.get(TERMS_CONDITIONS)).setDescription(getTermsConditionsDescription());
        // Each field gets the shared focus listener, hidden ones too; only fields in getAllFields
        // stay visible, and among those the optional ones are flagged.
        for (AccountController.AccountField field : AccountController.AccountField.values()) {
            FormView formView = formViewsByField.get(field);
            formView.setFormViewListener(formViewListener);
            if (getAllFields().contains(field)) {
                formView.setIsOptional(getOptionalFields().contains(field));
            } else {
                formView.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRegistration();
            }
        });
    }

    @Override
    public String getAnalyticsName() {
        return "AccountRegistration";
    }

    /**
     * A bracketed span of a string: the text between the brackets and the indexes of the opening
     * and closing bracket.
     */
    private class Tag {
        public final String tagContents;
        public final int startLocation;
        public final int endLocation;

        private Tag(String tagContents, int startLocation, int endLocation) {
            this.tagContents = tagContents;
            this.startLocation = startLocation;
            this.endLocation = endLocation;
        }
    }

    /**
     * Finds the first startTag and the first endTag after it; substring(start + 1, ...) assumes a
     * one-character start tag. For "Accept {terms} now" start is 7, end is 13 and the contents are
     * "terms". Returns null if either bracket is missing.
     */
    private Tag findTag(String input, String startTag, String endTag) {
        int start = input.indexOf(startTag, 0);
        int end = input.indexOf(endTag, start);
        if (start == -1 || end == -1 || start > end) {
            return null;
        }
        return new Tag(input.substring(start + 1, end), start, end);
    }

    private Tag findCurlyBraceTag(String input) {
        return findTag(input, "{", "}");
    }

    private Tag findSquareBracketTag(String input) {
        return findTag(input, "[", "]");
    }

    /**
     * Appends the text and covers exactly that range with a URLSpan to hyperlink: on a builder of
     * length 10, "Terms" is spanned from 10 to 15. Null text appends nothing.
     */
    private void appendHyperlink(SpannableStringBuilder builder, String text, String hyperlink) {
        if (text == null) {
            return;
        }
        int start = builder.length();
        int end = text.length() + start;
        builder.append(text);
        URLSpan span = new URLSpan(hyperlink);
        builder.setSpan(span, start, end, 0);
    }

    /**
     * Only the first {...} pair becomes a link to the terms URL; text before and after it is kept
     * and the braces are dropped. Without a pair the text is used unchanged.
     */
    private Spannable getTermsConditionsDescription() {
        String text = getString(R.string.registration_terms_conditions_field_text);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        Tag tag = findCurlyBraceTag(text);
        if (tag == null) {
            spannableStringBuilder.append(text);
            return spannableStringBuilder;
        }

        if (tag.startLocation > 0) {
            spannableStringBuilder.append(text.substring(0, tag.startLocation));
        }
        appendHyperlink(spannableStringBuilder, tag.tagContents, getString(R.string.registrationTermsConditionsURL));
        if (tag.endLocation < text.length()) {
            spannableStringBuilder.append(text.substring(tag.endLocation + 1, text.length()));
        }
        return spannableStringBuilder;
    }

    /**
     * Replaces each [...] tag in turn: norsazo_companies and privacy_policy become links with
     * their own texts and URLs, and any other tag is put back with its brackets as plain text. For
     * "See [privacy_policy]." the result is "See " plus the privacy link plus ".".
     */
    private Spannable getMarketingDescription() {
        String text = getString(R.string.registration_marketing_field_text);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        while (true) {
            Tag tag = findSquareBracketTag(text);
            if (tag == null) {
                break;
            }
            if (tag.startLocation > 0) {
                spannableStringBuilder.append(text.substring(0, tag.startLocation));
            }
            if ("norsazo_companies".equals(tag.tagContents)) {
                appendHyperlink(spannableStringBuilder, getString(R.string.registration_marketing_norsazo_group_text), getString(R.string.norsazoGroupUrl));
            } else if ("privacy_policy".equals(tag.tagContents)) {
                appendHyperlink(spannableStringBuilder, getString(R.string.registration_marketing_privacy_policy_text), getString(R.string.privacyPolicyUrl));
            } else {
                spannableStringBuilder.append(String.format("[%s]", tag.tagContents));
            }
            // Cuts the text after the closing bracket, so the loop ends once no bracket pair is
            // left and the remainder is appended after it.
            text = text.substring(tag.endLocation + 1);
        }
        spannableStringBuilder.append(text);
        return spannableStringBuilder;
    }

    private void submitRegistration() {
        FormData formData = new FormData();
        // Only fields in use are copied, so hidden fields never reach validation or registration.
        for (AccountController.AccountField field : getAllFields()) {
            formData.put(field, formViewsByField.get(field).getValue());
        }
        FormData.ValidationResult result = getAccountController().validateRegistration(formData);
        if (result.getState() == FormData.ValidationResult.State.SUCCESS) {
            // Clears earlier error marks on every view before registering.
            for (Map.Entry<AccountController.AccountField, FormView> entry : formViewsByField.entrySet()) {
                entry.getValue().setIsValid(true);
            }
            attemptRegistration(formData);
        } else {
            for (AccountController.AccountField invalidField : result.getFailedFields()) {
            }
            // Each view's valid state is set from this result, so marks from an earlier attempt
            // are replaced.
            for (Map.Entry<AccountController.AccountField, FormView> entry : formViewsByField.entrySet()) {
                boolean isFieldValid = !result.getFailedFields().contains(entry.getKey());
                entry.getValue().setIsValid(isFieldValid);
            }
            // If either password field failed, both are emptied so the user enters them again
            // together.
            if (result.getFailedFields().contains(PASSWORD) || result.getFailedFields().contains(
                    AccountController.AccountField.CONFIRM_PASSWORD)) {
                formViewsByField.get(PASSWORD).clear();
                formViewsByField.get(AccountController.AccountField.CONFIRM_PASSWORD).clear();
            }
            bus.post(new ErrorEvent(getActivity(), result.getFailureMessage(getResources())));
        }
    }

    private FormView.FormViewListener formViewListener = new FormView.FormViewListener() {
        @Override
        public void formViewFinishedEntry(FormView formView) {
            // Follows the next-focus-right chain to the next shown form field;
            // at the end of the chain the keyboard is hidden instead.
            FormView matchedView = null;
            FormView currentView = formView;
            while (matchedView == null) {
                int nextFocusView = currentView.getNextFocusRightId();
                if (nextFocusView == View.NO_ID) {
                    Keyboard.hideKeyboard(formView);
                    formView.clearFocus();
                    return;
                }
                // Each id in the next-focus chain must name a FormView under the same root view,
                // since the result is cast.
                currentView = (FormView) currentView.getRootView().findViewById(nextFocusView);
                // A view reached in the chain that is not in use, such as a hidden field, is
                // skipped and the chain continues from it.
                for (AccountController.AccountField field : getAllFields()) {
                    if (formViewsByField.get(field) == currentView) {
                        matchedView = currentView;
                        break;
                    }
                }
            }
            matchedView.requestFocus();
        }
    };

    /**
     * The progress dialog is shown before register is called and hidden first in onFinish,
     * whatever the outcome.
     */
    private void attemptRegistration(FormData formData) {
        Keyboard.hideKeyboard(getActivity().getWindow().getDecorView());
        showProgress(getString(R.string.registration_registering_status));
        getAccountController().register(formData, new AccountController.RegistrationHandler() {
            @Override
            public void onFinish(AccountError error) {
                RegistrationFragment.this.hideProgress();
                if (error == null) {
                    AlertDialog.Builder builder = AlertDialogs
                            .newCustomTitleBuilder(getActivity(), getString(getAccountController().getRegistrationSuccessTitleRes()), android.R.drawable.ic_dialog_info)
                            .setMessage(getString(getAccountController().getRegistrationSuccessMessageRes()))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK finishes the host activity, leaving the registration
                                    // screen.
                                    getActivity().finish();
                                }
                            });
                    builder.create().show();
                } else {
                    // Any error reaching here must be a UserDisplayableError; otherwise
                    // checkArgument throws IllegalArgumentException with this message.
                    Preconditions.checkArgument(error instanceof UserDisplayableError, "Error must be user displayable");
                    // Entity errors are given the injected DataLocalization before their
                    // description is read below.
                    if (error instanceof RegistrationEntitiesError) {
                        ((RegistrationEntitiesError) error).setDataLocalization(dataLocalization);
                    }
                    bus.post(new ErrorEvent(getActivity(), error.getLocalisedErrorDescription(getResources())));
                }
            }
        });
    }
}

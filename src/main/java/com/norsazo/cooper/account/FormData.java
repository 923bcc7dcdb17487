/*
 * Collects trimmed form entries keyed by account field and checks them against the set of fields
 * in use, producing a ValidationResult that holds the failed fields and one message resource.
 * validate first flags in-use fields whose stored value is null or empty, then checks that email
 * and password each match their confirmation. The first rule that fails picks the message, because
 * later rules only set it while the state is still SUCCESS. The result can only be built and
 * changed inside FormData, so callers can read it but not alter it.
 */
package com.norsazo.cooper.account;

import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.CONFIRM_PASSWORD;
import static com.norsazo.cooper.account.AccountController.AccountField.EMAIL;
import static com.norsazo.cooper.account.AccountController.AccountField.PASSWORD;

import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.norsazo.cooper.account.AccountController.AccountField;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class FormData {

    private final EnumMap<AccountField, String> values = Maps.newEnumMap(AccountField.class);

    public void put(AccountField field, String value) {
        // Values are stored trimmed, so an entry of only spaces becomes empty and fails
        // validation; null is kept as null.
        values.put(field, (value == null) ? null : value.trim());
    }

    public String get(AccountField field) {
        return values.get(field);
    }

    private boolean doValuesMatch(AccountField firstField, AccountField secondField,
            EnumSet<AccountField> allFields) {
        // A pair is only compared when both fields are in use; if either is missing from allFields
        // the pair counts as matching.
        return !allFields.contains(firstField) || !allFields.contains(secondField) ||
                values.get(firstField).equals(values.get(secondField));
    }

    public ValidationResult validate(EnumSet<AccountField> allFields) {
        ValidationResult validationResult = new ValidationResult();
        // Only fields that were put are checked here; a field in allFields that was never put is
        // not flagged as empty.
        for (Map.Entry<AccountField, String> formValue : values.entrySet()) {
            AccountField field = formValue.getKey();
            String value = formValue.getValue();
            if (allFields.contains(field) && (value == null || value.isEmpty())) {
                validationResult.addFailedField(field);
            }
        }
        if (validationResult.getState() == ValidationResult.State.FAILURE) {
            validationResult.setFailureMessage(R.string.registration_invalid_fields_message);
        }
        if (!doValuesMatch(EMAIL, CONFIRM_EMAIL, allFields)) {
            // Keeps the earlier message: an empty first name plus mismatched emails reports the
            // invalid-fields message, with FIRST_NAME, EMAIL and CONFIRM_EMAIL all marked failed.
            if (validationResult.getState() == ValidationResult.State.SUCCESS) {
                validationResult.setFailureMessage(R.string.registration_emails_dont_match);
            }
            validationResult.addFailedField(EMAIL);
            validationResult.addFailedField(CONFIRM_EMAIL);
        }
        if (!doValuesMatch(PASSWORD, CONFIRM_PASSWORD, allFields)) {
            if (validationResult.getState() == ValidationResult.State.SUCCESS) {
                validationResult.setFailureMessage(R.string.registration_passwords_dont_match);
            }
            validationResult.addFailedField(PASSWORD);
            validationResult.addFailedField(CONFIRM_PASSWORD);
        }
        return validationResult;
    }

    /**
     * Starts as SUCCESS with no failed fields; adding a failed field or setting a message moves it
     * to FAILURE, and nothing moves it back.
     */
    public static class ValidationResult {

        private ValidationResult() {
        }

        private State state = State.SUCCESS;
        private EnumSet<AccountField> failedFields = EnumSet.noneOf(AccountField.class);
        /**
         * Stays 0 while the result is SUCCESS; every FAILURE that validate returns has a message
         * set.
         */
        private int failureMessageRes;

        private void addFailedField(AccountField field) {
            this.failedFields.add(field);
            this.state = State.FAILURE;
        }

        public State getState() {
            return this.state;
        }

        private void setFailureMessage(int messageRes) {
            this.failureMessageRes = messageRes;
            this.state = State.FAILURE;
        }

        public Set<AccountField> getFailedFields() {
            // Returns an immutable copy, so callers cannot change the result's failed fields.
            return Sets.immutableEnumSet(this.failedFields);
        }

        public String getFailureMessage(Resources resources) {
            return resources.getString(this.failureMessageRes);
        }

        public enum State {
            SUCCESS,
            FAILURE
        }
    }
}

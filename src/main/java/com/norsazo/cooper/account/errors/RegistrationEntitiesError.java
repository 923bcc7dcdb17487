/*
 * Collects field-level registration errors as pairs of a field label resource and an error code,
 * then builds one message with a localised label for each known code. Callers add entries with
 * addEntityError and must call setDataLocalization before asking for the description. Codes that
 * DataLocalization cannot label are dropped, and if none remain a generic registration message is
 * returned instead.
 */
package com.norsazo.cooper.account.errors;

import android.content.res.Resources;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public class RegistrationEntitiesError extends UserDisplayableError {

    private class EntityErrorCode {
        public final int fieldRes;
        public final String errorCode;

        public EntityErrorCode(int fieldRes, String errorCode) {
            this.fieldRes = fieldRes;
            this.errorCode = errorCode;
        }
    }

    /**
     * Kept in insertion order, which is the order the entries appear in the message; duplicate
     * entries are not merged.
     */
    private final List<EntityErrorCode> entityErrorCodes = Lists.newArrayList();
    private DataLocalization dataLocalization;

    /**
     * The first argument is a string resource used as the field label.
     */
    public void addEntityError(int fieldRes, String errorCode) {
        entityErrorCodes.add(new EntityErrorCode(fieldRes, errorCode));
    }

    public void setDataLocalization(DataLocalization dataLocalization) {
        this.dataLocalization = dataLocalization;
    }

    @Override public String getLocalisedErrorDescription(Resources resources) {
        // Throws NullPointerException if setDataLocalization was never called.
        Preconditions.checkNotNull(dataLocalization, "Data localization must be set before getting the localized error description");

        String registrationEntitiesBadString =
            resources.getString(R.string.santamaria_scrapbook_registration_entities_bad);

        final StringBuilder stringBuilder = new StringBuilder(registrationEntitiesBadString);

        stringBuilder.append("\n");

        boolean foundErrors = false;
        for (EntityErrorCode entityErrorCode : entityErrorCodes) {
            String localizedEntityErrorLabel =
                dataLocalization.getLocalizedEntityErrorLabel(entityErrorCode.errorCode);

            if (localizedEntityErrorLabel == null) {
                continue;
            }

            // Each entry starts with its own newline, so with the header's newline the first entry
            // follows a blank line: header, empty line, then "Email:  <label>" with two spaces
            // after the colon.
            stringBuilder.append("\n");
            stringBuilder.append(String.format("%s:  %s", resources.getString(entityErrorCode.fieldRes),
                                               localizedEntityErrorLabel));
            foundErrors = true;
        }

        return foundErrors
               ? stringBuilder.toString()
               : resources.getString(R.string.santamaria_scrapbook_generic_registration_error);
    }

    @Override public String getInternalLogMessage(Resources resources) {
        return String.format("Custom Error: %s", getLocalisedErrorDescription(resources));
    }
}

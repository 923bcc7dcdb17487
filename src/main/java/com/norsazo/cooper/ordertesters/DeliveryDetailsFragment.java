/*
 * Collects a delivery address in eight text fields and posts it on the bus as a
 * DeliveryDetailsFinishedEvent when the next button is pressed and every field is non-empty. One
 * shared text watcher re-checks the fields on each edit to enable or disable that button. When
 * READ_CONTACTS is granted, the user can pick a contact instead. The contact's name, email and
 * postal rows are then read from the contacts Data table to fill the fields.
 */
package com.norsazo.cooper.ordertesters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.infrastructure.ordertesters.DeliveryAddress;
import com.squareup.otto.Bus;

import javax.inject.Inject;

public class DeliveryDetailsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Lets onActivityResult recognise the result of the contact picker it started.
     */
    private static final int REQUEST_CONTACT_DETAILS = 42;
    private static final String TAG = DeliveryDetailsFragment.class.getSimpleName();
    private EditText titleText;
    private EditText firstNameText;
    private EditText lastNameText;
    private EditText emailText;
    private EditText streetText;
    private EditText townText;
    private EditText postcodeText;
    private EditText countyText;
    private Button nextButton;
    @Inject Bus bus;

    @Override
    public String getTitle() {
        return getString(R.string.title_testers_delivery_details);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_delivery_details, container, false);

        // Without the permission the contacts query could not run, so the button is hidden instead
        // of being wired up.
        int permissionCheck = getActivity().checkCallingOrSelfPermission("android.permission.READ_CONTACTS");
        View btnChooseFromContacts = view.findViewById(R.id.button_choose_from_contacts);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            btnChooseFromContacts.setOnClickListener(this);
        } else {
            Log.w(TAG, "Permission 'android.permission.READ_CONTACTS' is not granted on the app - 'Choose From Contacts' button removed");
            btnChooseFromContacts.setVisibility(View.GONE);
        }

        nextButton = (Button) view.findViewById(R.id.button_testers_delivery_details_next);
        nextButton.setOnClickListener(this);

        titleText = (EditText) view.findViewById(R.id.editText_title);
        firstNameText = (EditText) view.findViewById(R.id.editText_first_name);
        lastNameText = (EditText) view.findViewById(R.id.editText_last_name);
        emailText = (EditText) view.findViewById(R.id.editText_email);
        streetText = (EditText) view.findViewById(R.id.editText_street);
        townText = (EditText) view.findViewById(R.id.editText_town);
        countyText = (EditText) view.findViewById(R.id.editText_county);
        postcodeText = (EditText) view.findViewById(R.id.editText_postcode);

        // A single watcher instance serves all eight fields, since it only re-runs validation.
        final InputTextWatcher watcher = new InputTextWatcher();

        titleText.addTextChangedListener(watcher);
        firstNameText.addTextChangedListener(watcher);
        lastNameText.addTextChangedListener(watcher);
        emailText.addTextChangedListener(watcher);
        streetText.addTextChangedListener(watcher);
        townText.addTextChangedListener(watcher);
        countyText.addTextChangedListener(watcher);
        postcodeText.addTextChangedListener(watcher);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden before either action, so it does not cover the contact
        // picker or the next screen.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (v.getId() == R.id.button_choose_from_contacts) {
            // The picked contact comes back as a URI whose last path segment processContactDetails
            // uses as the contact id.
            Intent intent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CONTACT_DETAILS);
        } else if (v.getId() == R.id.button_testers_delivery_details_next) {
            // Validity is checked again on click, so nothing is posted if a field is empty.
            if (inputFieldsAreValid()) {
                DeliveryAddress deliveryAddress = new DeliveryAddress();
                deliveryAddress.title = titleText.getText().toString();
                deliveryAddress.firstName = firstNameText.getText().toString();
                deliveryAddress.lastName = lastNameText.getText().toString();
                deliveryAddress.email = emailText.getText().toString();
                deliveryAddress.street = streetText.getText().toString();
                deliveryAddress.town = townText.getText().toString();
                deliveryAddress.county = countyText.getText().toString();
                deliveryAddress.postcode = postcodeText.getText().toString();

                bus.post(new DeliveryDetailsFinishedEvent(deliveryAddress));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONTACT_DETAILS) {
            // Cancelled picks and results without data are ignored, so the fields are left
            // unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();

                if (uri != null) {
                    processContactDetails(uri);
                }
            }
        }
    }

    private void processContactDetails(Uri uri) {
        // The Data table holds one row per detail, so filtering on CONTACT_ID returns the name,
        // email and address rows together.
        String contactId = uri.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(Data.CONTENT_URI, getProjection(),
                Data.CONTACT_ID + "=?",
                new String[]{contactId},
                null);

        if ( cursor != null ) {
            Boolean emailSelected = false;
            Boolean postalSelected = false;

            try {
                while (cursor.moveToNext()) {
                    // Column indexes follow the order in getProjection: 0 is the MIME type, 1 is
                    // IS_PRIMARY, 2 to 4 are the name parts, 5 is the email, and 6 to 9 are the
                    // address parts.
                    String mime = cursor.getString(0);

                    switch (mime) {
                        case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                            // When a contact has several name rows, the last one read wins.
                            titleText.setText(cursor.getString(2));
                            firstNameText.setText(cursor.getString(3));
                            lastNameText.setText(cursor.getString(4));
                            break;

                        case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                            // Keep the first primary email once one has been found
                            if (!emailSelected) {
                                // Each email row overwrites the field until a primary one is
                                // written. For example, rows a (not primary), b (primary), c (not
                                // primary) leave b. If none are primary, the last row wins.
                                emailText.setText(cursor.getString(5));
                                emailSelected = cursor.getInt(1) != 0;
                            }
                            break;

                        case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            // Keep the first primary address once one has been found
                            if (!postalSelected) {
                                // The same rule as for email applies to postal rows. The region
                                // goes into the county field.
                                streetText.setText(cursor.getString(6));
                                townText.setText(cursor.getString(7));
                                countyText.setText(cursor.getString(8));
                                postcodeText.setText(cursor.getString(9));
                                postalSelected = cursor.getInt(1) != 0;
                            }
                            break;
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Runs even when the cursor is null or empty, so the next button always reflects the
        // fields' current contents.
        validateInput();
    }

    private String[] getProjection() {
        // The order here fixes the column indexes that processContactDetails reads, so the two
        // must change together.
        return new String[]{
                Data.MIMETYPE,
                Data.IS_PRIMARY,
                CommonDataKinds.StructuredName.PREFIX,
                CommonDataKinds.StructuredName.GIVEN_NAME,
                CommonDataKinds.StructuredName.FAMILY_NAME,
                CommonDataKinds.Email.ADDRESS,
                CommonDataKinds.StructuredPostal.STREET,
                CommonDataKinds.StructuredPostal.CITY,
                CommonDataKinds.StructuredPostal.REGION,
                CommonDataKinds.StructuredPostal.POSTCODE
        };
    }

    private void validateInput() {
        nextButton.setEnabled(inputFieldsAreValid());
    }

    private Boolean inputFieldsAreValid() {
        // Only emptiness is checked. For example, a single space passes, and the email format is
        // not checked.
        return  (titleText.getText().length() > 0) &&
                (firstNameText.getText().length() > 0) &&
                (lastNameText.getText().length() > 0) &&
                (emailText.getText().length() > 0) &&
                (streetText.getText().length() > 0) &&
                (townText.getText().length() > 0) &&
                (countyText.getText().length() > 0) &&
                (postcodeText.getText().length() > 0);
    }

    private class InputTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit to any of the eight fields, keeping the next button's enabled
            // state current.
            validateInput();
        }
    }

    /**
     * Carries the entered address to whatever is subscribed on the bus.
     */
    public class DeliveryDetailsFinishedEvent {
        private DeliveryAddress address;

        public DeliveryDetailsFinishedEvent(DeliveryAddress address) {
            super();
            this.address = address;
        }

        public DeliveryAddress getDeliveryAddress() {
            return address;
        }
    }

    /**
     * Fixed name under which this screen is reported to analytics.
     */
    @Override public String getAnalyticsName() {
        return "DeliveryAddress";
    }
}

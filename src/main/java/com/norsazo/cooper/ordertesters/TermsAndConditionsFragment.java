/*
 * Shows the tester order terms with accept and decline buttons. Each button posts one constant of
 * TermsAndConditionsFinishedEvent on the injected Otto bus, leaving the next step to whichever
 * subscriber handles that type. The fragment keeps no state and takes no arguments.
 */
package com.norsazo.cooper.ordertesters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * The terms of the tester order; accepting or declining them is posted on the bus.
 */
public class TermsAndConditionsFragment extends BaseFragment {

    /**
     * The constants themselves are the posted events, so one subscriber method for this type
     * receives both and switches on the value.
     */
    public enum TermsAndConditionsFinishedEvent { TERMS_ACCEPTED, TERMS_DECLINED }

    @Inject Bus bus;

    @Override
    public String getTitle() {
        return getString(R.string.title_testers_terms_and_conditions);
    }

    @Override
    public String getAnalyticsName() {
        return "TestersTermsAndConditions";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
        // Every tap posts again; repeated taps deliver repeated events.
        view.findViewById(R.id.button_accept_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(TermsAndConditionsFinishedEvent.TERMS_ACCEPTED);
            }
        });
        view.findViewById(R.id.button_decline_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bus.post(TermsAndConditionsFinishedEvent.TERMS_DECLINED);
            }
        });
        return view;
    }
}

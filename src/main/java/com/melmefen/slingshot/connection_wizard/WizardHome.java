/*
 * The wizard's first screen, with Next and Later buttons. Both replace the activity's container
 * and push a back-stack entry, so back returns here. Next opens StepOne under the tag "Step_one"
 * and Later opens ConnectionCancel. Views are looked up in onCreateView and listeners are attached
 * in onViewCreated, which needs both ids present in wizard_home.
 */
package com.melmefen.slingshot.connection_wizard;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melmefen.slingshot.R;

public class WizardHome extends Fragment implements View.OnClickListener{

    NumberPicker colorPicker;
    TextView next, later;

    public WizardHome() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.wizard_home, container, false);
        next = (TextView) view.findViewById(R.id.next);
        later = (TextView) view.findViewById(R.id.later);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        next.setOnClickListener(this);
        later.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // The transaction is begun on the activity's FragmentManager, the same one
        // ConnectionWizard used, for any click. For an id other than next or later it is never
        // committed.
        FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
        switch (view.getId()){
            case R.id.next:
                transaction.replace(R.id.container,new StepOne(),"Step_one");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.later:
                // ConnectionCancel is added without a tag, unlike StepOne.
                transaction.replace(R.id.container,new ConnectionCancel());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
    }
}

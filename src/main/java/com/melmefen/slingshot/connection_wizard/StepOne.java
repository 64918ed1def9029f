/*
 * A wizard step with two buttons. Next replaces the shared container with Proximity, tagged
 * "Proximity", and pushes a back-stack entry so the system back key returns here. Back pops the
 * fragment manager's most recent entry. WizardHome added StepOne with a back-stack entry, so Back
 * returns to WizardHome.
 */
package com.melmefen.slingshot.connection_wizard;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmefen.slingshot.R;

public class StepOne extends Fragment implements View.OnClickListener{

    /**
     * Assigned in onCreateView; onViewCreated relies on both being found in step_one, or setting
     * their listeners fails.
     */
    TextView next,back;

    public StepOne() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.step_one, container, false);
        back = (TextView) view.findViewById(R.id.back);
        next = (TextView) view.findViewById(R.id.next);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        next.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    private void next(){

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // addToBackStack(null) records the swap without a name, so a later popBackStack restores
        // this step.
        transaction.replace(R.id.container,new Proximity(),"Proximity");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onClick(View view) {
        // Ids other than next and back fall through with no action.
        switch (view.getId()){
            case R.id.next:
                next();
                break;
            case R.id.back:
                getFragmentManager().popBackStack();
                break;
        }
    }
}

package com.melmefen.slingshot.connection_wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmefen.slingshot.R;

/**
 * Shown by "Later" on WizardHome: says a controller can be paired later from the device list. Its
 * button leaves the wizard; Back returns to WizardHome.
 */
public class ConnectionCancel extends Fragment implements View.OnClickListener {

    TextView done;

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public ConnectionCancel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.connection_cancel, container, false);
        done = (TextView) view.findViewById(R.id.cancel_done);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        done.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        getActivity().finish();
    }
}

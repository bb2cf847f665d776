/*
 * Shows the calibration intro, sets the activity toolbar's title, and on its start button swaps
 * the calibration screen into the activity's R.id.fragment container.
 */
package com.bridedex.robohero.adjust;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bridedex.robohero.R;

/**
 * Explains the calibration before it starts; its button pushes AdjustRoboheroFragment.
 */
public class AdjustIntroFragment extends Fragment {

    public AdjustIntroFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_adjust_intro, container, false);
        Button btnStart = (Button) view.findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Putting the transaction on the back stack lets Back return to this intro instead
                // of leaving the calibration flow.
                ft.addToBackStack(null);
                ft.replace(R.id.fragment, new AdjustRoboheroFragment());
                ft.commit();
            }
        });
        // If the activity has no R.id.toolbar, the lookup gives null and setTitle throws; the
        // catch swallows this, and the screen shows without a new title.
        try {
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.calibration));
        } catch (Exception ex) {
        }
        return view;
    }
}

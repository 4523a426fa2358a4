/*
 * Shows the whole remote access log as one text block, rebuilt from FirebaseComms.logLines each
 * time the page resumes. Back returns to the remote access page.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

/**
 * The remote access log ("FragmentRemoteAccessLog"): FirebaseComms.logLines, oldest first.
 */
public class RemoteAccessLogFragment extends BaseAirFragment implements View.OnClickListener {

    private TextView logText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_access_log, container, false);
        logText = view.findViewById(R.id.txtRemoteAccessLog);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder log = new StringBuilder();
        // Iterating the concurrent deque never throws if lines are added or trimmed meanwhile;
        // such lines may or may not appear until the next resume.
        for (String line : FirebaseComms.logLines) {
            log.append(line).append("\n");
        }
        logText.setText(log.toString());
    }

    @Override
    public void onClick(View view) {
        Messages.showMainMessage(getActivity(), "FragmentRemoteAccess", 0);
    }
}

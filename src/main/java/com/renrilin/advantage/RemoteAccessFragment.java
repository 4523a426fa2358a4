/*
 * Shows and edits the wall screen's remote access switch. onResume loads the toggle from AppPrefs
 * and builds the status text from FirebaseComms, and clicks either save the toggle or switch
 * screens through Messages. The status is read only on resume, so it does not change while the
 * page stays open.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renrilin.advantage.myair4.R;

/**
 * The wall screen's remote access page ("FragmentRemoteAccess"): remote access on or off, the
 * cloud link's state and ids, and the way to its log.
 */
public class RemoteAccessFragment extends BaseAirFragment implements View.OnClickListener {

    private ToggleButton remoteToggle;
    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remote_access, container, false);
        remoteToggle = view.findViewById(R.id.toggleRemoteAccess);
        statusText = view.findViewById(R.id.txtRemoteAccessStatus);
        remoteToggle.setOnClickListener(this);
        view.findViewById(R.id.btnRemoteAccessLog).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        remoteToggle.setChecked(AppPrefs.isRemoteEnabled(getContext()));
        // getInstance is null while the service is not running; that case is shown as not
        // connected.
        FirebaseComms comms = FirebaseComms.getInstance();
        String status = getString(comms != null && comms.isConnected()
                ? R.string.remote_access_connected : R.string.remote_access_not_connected);
        statusText.setText(status + "\nUid: " + FirebaseComms.userId.get() + "\nRid: " + FirebaseComms.remoteId.get());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggleRemoteAccess:
                // FirebaseComms checks this preference on every publish and every command poll, so
                // the change takes effect within about a second, with no restart.
                AppPrefs.setRemoteEnabled(getContext(), remoteToggle.isChecked());
                break;
            case R.id.btnRemoteAccessLog:
                Messages.showMainMessage(getActivity(), "FragmentRemoteAccessLog", 0);
                break;
            // Back, and any other view that reports here, returns to the current fragment.
            default:
                openCurrentFragment();
                break;
        }
    }
}

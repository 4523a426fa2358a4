/*
 * Shows why the app cannot continue until another component is updated. The reason stored in
 * ActivityMain.snackBarMessage ("xml", "json" or "app") and the app's package name together select
 * a message resource and an error code. The OK button starts hidden and appears only in the "app"
 * case, for some packages and for the fallback; tapping it asks ActivityMain to choose the next
 * fragment. The class extends BaseAirFragment, so pausing hides the keyboard and updates isPaused.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renrilin.advantage.myair4.R;

public class UpgradeTspFragment extends BaseAirFragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upgrade_tsp, container, false);
        TextView ver = view.findViewById(R.id.aa_version_text);
        ver.setText("v15.436 ");

        TextView messageText = view.findViewById(R.id.preloading_message_string);
        Button okButton = view.findViewById(R.id.preloading_ok_button);
        okButton.setOnClickListener(this);
        // The button is hidden by default; only the "app" branches below make it visible.
        okButton.setVisibility(View.GONE);
        TextView errorCode = view.findViewById(R.id.preloading_message_aa_code_string);
        String snackBarMessage = ActivityMain.snackBarMessage.get();
        // A null reason, or any reason other than the three handled here, keeps the layout's
        // default texts.
        if (snackBarMessage != null) {
            if (snackBarMessage.equals("xml")) {
                // Package substrings are tested in order and the first match wins. In the "xml"
                // case, an unmatched package clears the code and keeps the default message.
                if (ActivityMain.packageName.get().contains("ezone")) {
                    messageText.setText(R.string.error_AA74_ezone_tsp_need_update_message_on_phone);
                    errorCode.setText("AA74");
                } else if(ActivityMain.packageName.get().contains("myair5")){
                    messageText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                    errorCode.setText("AA78");
                } else if (ActivityMain.packageName.get().contains("zone10")) {
                    messageText.setText(R.string.error_AA111_zone10e_tsp_need_update_message_on_phone);
                    errorCode.setText("AA111");
                } else if (ActivityMain.packageName.get().contains("myair4")) {
                    messageText.setText(R.string.error_AA118_myair4_tsp_need_update_message_on_phone);
                    errorCode.setText("AA118");
                } else {
                    errorCode.setText("");
                }
            } else if (snackBarMessage.equals("json")) {
                // The "json" case shows the same message and code whatever the package.
                messageText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                errorCode.setText("AA95");
            } else if (snackBarMessage.equals("app")) {
                if (ActivityMain.packageName.get().contains("ezone")) {
                    messageText.setText(R.string.error_AA94_ezone_tsp_need_update_message_on_phone);
                    errorCode.setText("AA94");
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text);
                    okButton.setVisibility(View.VISIBLE);
                } else if(ActivityMain.packageName.get().contains("myair5")){
                    messageText.setText(R.string.error_AA78_AA95_myplace_tsp_need_update_message_on_phone);
                    errorCode.setText("AA95");
                } else if (ActivityMain.packageName.get().contains("zone10")) {
                    messageText.setText(R.string.error_AA109_zone10e_tsp_need_update_message_on_phone);
                    errorCode.setText("AA109");
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text);
                    okButton.setVisibility(View.VISIBLE);
                } else if (ActivityMain.packageName.get().contains("myair4")) {
                    messageText.setText(R.string.error_AA116_myair4_tsp_need_update_message_on_phone);
                    errorCode.setText("AA116");
                    okButton.setText(R.string.error_AA94_AA109_AA116_button_text);
                    okButton.setVisibility(View.VISIBLE);
                } else {
                    errorCode.setText("");
                    okButton.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.preloading_ok_button) {
            ActivityMain activityMain = ActivityMain.requireActivityMain();
            // requireActivityMain may return null here, so the next fragment is chosen only when
            // an activity is available.
            if (activityMain != null) {
                activityMain.chooseNextFragment();
            }
        }
    }
}

/*
 * Shows device, service and system details for the connected system, plus a picture matching its
 * RF system id, and keeps them current while the screen is visible. onCreateView binds the text
 * views for the current orientation and wires Back and the support email button, which mails the
 * support body together with the remote access log lines. onResume registers a local receiver for
 * the systemDataUpdate action and refreshes once; each matching broadcast calls updateInfo again
 * until onPause unregisters the receiver. Landscape uses three description views and portrait two,
 * and updateInfo fills them using the same orientation test used when binding.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.aircon.AirconHelper;
import com.renrilin.advantage.mode.SupportContacts;
import com.renrilin.advantage.myair4.R;

import java.lang.ref.WeakReference;

/**
 * System Description data
 */
public class AdvancedInfoFragment
    extends BaseAirFragment
    implements View.OnClickListener
{
    private static final String TAG = "AdvancedInfoFragment";

    /**
     * There is one receiver per fragment instance, so the same object is registered in onResume
     * and removed in onPause. It reaches the fragment only through a weak reference.
     */
    private final AdvancedInfoFragment.DataUpdateReceiver receiver = new AdvancedInfoFragment.DataUpdateReceiver(this);
    /**
     * Sixteen images indexed by RF system id minus one: id 1 shows id1, id 16 shows id16, and ids
     * outside 1 to 16 hide the image.
     */
    private static final int[] SYSTEM_ID_IMAGES =    {
                                                      R.drawable.id1,
                                                      R.drawable.id2,
                                                      R.drawable.id3,
                                                      R.drawable.id4,
                                                      R.drawable.id5,
                                                      R.drawable.id6,
                                                      R.drawable.id7,
                                                      R.drawable.id8,
                                                      R.drawable.id9,
                                                      R.drawable.id10,
                                                      R.drawable.id11,
                                                      R.drawable.id12,
                                                      R.drawable.id13,
                                                      R.drawable.id14,
                                                      R.drawable.id15,
                                                      R.drawable.id16,};


    private TextView desc1Text;
    private TextView desc2Text;
    private TextView desc3Text;
    private ImageView systemIdImage;
    private Button emailButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_advanced_info, container, false);

        rootView.findViewById(R.id.btnBack).setOnClickListener(this);
        rootView.findViewById(R.id.btnBack).setSoundEffectsEnabled(true);

        desc1Text = rootView.findViewById(R.id.txtDesc1);
        desc2Text = rootView.findViewById(R.id.txtDesc2);
        if (rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Only the landscape layout binds a third description view; in portrait desc3Text
            // stays null and updateInfo never touches it.
            desc3Text = rootView.findViewById(R.id.txtDesc3);
        }
        systemIdImage = rootView.findViewById(R.id.ivSystemID);
        emailButton = rootView.findViewById(R.id.emailUsButton);

        emailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Each stored Firebase log line is appended with a trailing newline, so the email
                // lists them one per line under the "Remote access logs" heading, after the
                // support body.
                StringBuilder logSb = new StringBuilder();
                for (String logLine : FirebaseComms.logLines)
                {
                    logSb.append(logLine).append("\n");
                }


                Messages.sendEmail(SupportContacts.SUPPORT_EMAILS, AirconHelper.getInfoCaptureTitle(),
                        AirconHelper.getSupportEmailBody(getActivity()) + "\n Remote access logs \n" + logSb.toString());
            }
        });

        // New control-board firmware and zone10 builds hide the system id panel entirely.
        if (AirconHelper.isNewCbFirmware()|| ActivityMain.packageName.get().contains("zone10"))
        {
            LinearLayout systemIdLayout = rootView.findViewById(R.id.systemIdLayout);
            systemIdLayout.setVisibility(View.GONE);

            if (rootView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Update layout weightings to keep columns aligned
                LinearLayout topLeftLayout = rootView.findViewById(R.id.topLeftPanel);
                topLeftLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));     // Equal weighting as bottom panel

                // In landscape the empty filler panel under the top-left panel is also removed
                // once the system id panel is hidden.
                LinearLayout bottomLeftDummyLayout = rootView.findViewById(R.id.leftPanelDummyLayout);
                bottomLeftDummyLayout.setVisibility(View.GONE);
            }
        }

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        final IntentFilter f = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, f);
        // Refreshing right after registering shows current data at once, instead of waiting for
        // the next systemDataUpdate broadcast.
        updateInfo();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Any IllegalArgumentException from unregistering is logged rather than letting the
            // pause crash.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        } catch (IllegalArgumentException e)
        {
            Messages.logError(e);
        }
    }


    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnBack:
                openCurrentFragment();
                break;
        }
    }

    public void updateInfo()
    {
        // The first view always shows device info. The other views depend on orientation, matching
        // which views onCreateView bound.
        desc1Text.setText(AirconHelper.getDeviceInfo(getActivity()));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            desc2Text.setText(AirconHelper.getServiceInfo(getActivity()));
            desc3Text.setText(AirconHelper.getSystemDetails(getActivity()));
        } else
        {
            desc2Text.setText(AirconHelper.getAirconInfo(getActivity()));
        }


        // RF system ids start at 1 and the array at 0, so id 3 selects SYSTEM_ID_IMAGES[2]. Id 0
        // gives -1 and falls to the hidden case, where INVISIBLE keeps the image's space.
        Integer imageNo = AirconHelper.getRfSysId() - 1;
        Log.d(TAG, "DBG imageNo =" + imageNo);
        if ((imageNo >= 0) && (imageNo < SYSTEM_ID_IMAGES.length))
        {
            systemIdImage.setImageResource(SYSTEM_ID_IMAGES[imageNo]);
            systemIdImage.setVisibility(View.VISIBLE);
        } else
        {
            systemIdImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles data update receiver
     */
    private static class DataUpdateReceiver
        extends BroadcastReceiver
    {
        /**
         * A weak reference, so a registered receiver does not keep a destroyed fragment alive.
         */
        private WeakReference<AdvancedInfoFragment> activity;

        public DataUpdateReceiver(AdvancedInfoFragment activity)
        {
            super();
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts that arrive after the fragment has been collected are dropped.
            final AdvancedInfoFragment activity = this.activity.get();
            if (activity == null)
            {
                return;
            }
            String action = intent.getAction();
            if (action == null)
            {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            // Only the systemDataUpdate action triggers a refresh; any other action is ignored.
            switch (action)
            {
                case "com.renrilin.advantage.systemDataUpdate":

                    Log.d(TAG, "dataSystemData changed - updating");
                    activity.updateInfo();

                    break;
            }

        }
    }
}

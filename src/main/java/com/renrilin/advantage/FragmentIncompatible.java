/*
 * Tells the user that the found system does not work with this app and, where it can, links to a
 * store page for a matching app. onCreateView finds the views and onResume fills them in. On a
 * service device it builds an instruction naming the app expected for this package and hides the
 * store button. Otherwise it picks a store link and name from MasterStore's system type, and
 * onClick opens that link through a market URI. onResume also logs a non-fatal report, with the
 * master data exported as JSON, whenever the system type is null.
 */
package com.renrilin.advantage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;

/**
 * Shown when a system was found that is not compatible with this app.
 */

public class FragmentIncompatible extends BaseAirFragment implements View.OnClickListener {
    private LinearLayout appStoreButtonLayout;
    private TextView wrongAppPromptText;
    private TextView titleText;
    private ImageView appLogo;
    private TextView helpText;
    private String storeLink;

    public FragmentIncompatible() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_incompatible, container,
                false);
        if (contentView != null) {
            ImageView button = contentView.findViewById(R.id.imgPlayStoreButtton);
            button.setOnClickListener(this);
            button.setSoundEffectsEnabled(true);

            wrongAppPromptText = contentView.findViewById(R.id.tvWrongAppPromptString);

            titleText = contentView.findViewById(R.id.tvTitleString);
            appLogo = contentView.findViewById(R.id.ivAppLogo);
            helpText = contentView.findViewById(R.id.tvForHelpString);

            appStoreButtonLayout = contentView.findViewById(R.id.llAppStoreButton);

        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On this branch the store button layout is hidden and storeLink is not set.
        if (HardwareDetector.isAaServiceDevice(getActivity())) { // wall mounted tablet

            titleText.setText(R.string.incompatibleUSBTitleString);

            String instruction = getString(R.string.incompatUSBInstructionString);

            // The suffix is chosen by substring of the package name, checked in this order; a
            // package matching none gets the generic system name.
            if (ActivityMain.packageName.get().contains("myair4"))
                instruction += " MyAir4.";
            else if (ActivityMain.packageName.get().contains("ezone"))
                instruction += " e-zone.";
            else if (ActivityMain.packageName.get().contains("myair5"))
                instruction += " MyAir5.";
            else if (ActivityMain.packageName.get().contains("zone10"))
                instruction += " zone10e.";
            else
                instruction += " Advantage Air System.";

            wrongAppPromptText.setText(instruction);

            appStoreButtonLayout.setVisibility(View.GONE);


        } else { // not a wall mounted tablet, so offer a link to the matching app in the store

            // Keeps this default word when the system type is null or matches none of the cases
            // below; either way the link becomes the publisher search.
            String storeName = "correct";

            synchronized (MasterStore.class) {
                MasterStore ms = MasterStore.getInstance();

                // The first three types must match exactly while the next three only need to be
                // contained, so the order of these checks decides which link a type string
                // containing several of these words receives.
                if (ms.getSystemType() != null) {
                    if (ms.getSystemType().equals("MyAir3")) {
                        storeLink = "details?id=com.renrilin.advantage.myair3";
                        storeName = "MyAir3";
                    } else if (ms.getSystemType().equals("zone10")) {
                        storeLink = "details?id=com.renrilin.advantage.zone10bw";
                        storeName = "zone10";
                    } else if (ms.getSystemType().equals("zone10e")) {
                        storeLink = "details?id=com.renrilin.advantage.zone10";
                        storeName = "zone10e";
                    } else if (ms.getSystemType().contains("MyAir4")) {
                        storeLink = "details?id=com.renrilin.advantage.myair4";
                        storeName = "MyAir4";
                    } else if (ms.getSystemType().contains("MyAir5")) {
                        storeLink = "details?id=com.renrilin.advantage.myair5";
                        storeName = "MyPlace";
                    } else if (ms.getSystemType().contains("e-zone")) {
                        storeLink = "details?id=com.renrilin.advantage.ezone";
                        storeName = "e-zone";
                    } else if ((ms.getSystemType().equals("MyAir1") || ms.getSystemType().equals("MyAir2"))) {
                        storeLink = "details?id=advantage.air.myair"; // MyAir1 and MyAir2 both point to advantage.air.myair
                        storeName = "MyAir";
                    } else {
                        storeLink = "search?q=pub:Advantage%20Air";
                    }
                } else {
                    // no system type known, so point to the publisher's apps
                    storeLink = "search?q=pub:Advantage%20Air";
                }
            }
            // The chosen store name is inserted into the instruction string resource as its format
            // argument.
            String messageText = getString(R.string.incompatInstructionString, storeName);


            // a zone10 system found by a zone10 app gets its own message
            if (storeName.equals("zone10") && (ActivityMain.packageName.get()).contains("zone10")) {

                titleText.setVisibility(View.INVISIBLE);
                appLogo.setVisibility(View.VISIBLE);
                helpText.setVisibility(View.VISIBLE);

                wrongAppPromptText.setText(R.string.incompatibleZone10SystemDetectedOnZone10eAppMessageString);

            } else {
                titleText.setVisibility(View.VISIBLE);
                appLogo.setVisibility(View.GONE);
                helpText.setVisibility(View.INVISIBLE);

                wrongAppPromptText.setText(messageText);
            }

        }


        // report when no system type is set
        synchronized (MasterStore.class) {
            MasterStore ms = MasterStore.getInstance();
            // Checked on every resume on both device kinds, reporting only when no system type is
            // set.
            if (ms.getSystemType() == null) {
                String json = ms.masterData.generateJSONStringForExport();
                Messages.logNonFatal(new RuntimeException("FragmentInCompatible - systemType is null! - onAAHardware: " + HardwareDetector.isAaServiceDevice(getContext()) + " - json: " + json));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imgPlayStoreButtton) {
            // storeLink holds a path and query such as details?id=..., so the intent views either
            // a market details page or a market search.
            final String appPackageName = "market://" + storeLink;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);


        }
    }


}

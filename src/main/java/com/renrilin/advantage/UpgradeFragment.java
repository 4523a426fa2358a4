/*
 * Screen listing up to four apps that can be updated from the store: the running app or the first
 * service app in slot 0, the second service app in slot 1, and two WACA apps in slots 2 and 3.
 * onCreateView builds the rows and fills four parallel lists by slot index. onResume then shows a
 * row's store button and tags the row only when AppVersionChecker reports an update, and onClick
 * turns that tag into a store listing. The Later button may first show one of two warning dialogs
 * before telling the listener the screen is done.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilin.advantage.model.MasterStore;
import com.renrilin.advantage.myair4.R;
import com.renrilin.advantage.mode.CommonFuncs;

import java.util.ArrayList;

public class UpgradeFragment extends ListenerFragment implements View.OnClickListener {

    /**
     * The four lists below are indexed by slot 0 to 3, which match the tag values that onClick
     * switches on.
     */
    private final ArrayList<Button> upgradeButtons = new ArrayList<>();
    private final ArrayList<View> upgradeItemViews = new ArrayList<>();
    private final ArrayList<ImageView> upgradeTickViews = new ArrayList<>();
    private final ArrayList<TextView> upgradeNameViews = new ArrayList<>();

    private Button upgradeLaterButton;
    private View aawacaView;
    private View aawaca2View;
    private View blurbView;
    private TextView instructionsView;
    private Dialog wacaUpdateDialog;
    private Dialog lightsUpdateDialog;
    /**
     * Set in updateUpgradeVisibility; it decides in onClick whether slot 0 opens the running app's
     * listing or the first service app's listing.
     */
    private boolean hasAaServiceV2 = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgrade_myplace:
            case R.id.upgrade_aaservice:
            case R.id.upgrade_aawaca:
            case R.id.upgrade_aawaca2:
            case R.id.upgrade_play_store:
                // Row views get a tag only in updateUpgradeVisibility when an update is available,
                // so a click on an untagged row does nothing. Store buttons are always tagged in
                // setupUpgradeItem.
                if (v.getTag() == null) {
                    return;
                }

                String packageTail = null;
                switch ((Integer) v.getTag()) {
                    case 0:
                        if (hasAaServiceV2) {
                            // The package-name checks run in order and the first substring found
                            // wins; a package matching none of them gets the last listing.
                            if (ActivityMain.packageName.get().contains("myair4")) {
                                packageTail = "details?id=com.renrilin.advantage.myair4";
                            } else if (ActivityMain.packageName.get().contains("ezone")) {
                                packageTail = "details?id=com.renrilin.advantage.ezone";
                            } else if (ActivityMain.packageName.get().contains("zone10")) {
                                packageTail = "details?id=com.renrilin.advantage.zone10";
                            } else {
                                packageTail = "details?id=com.renrilin.advantage.myair5";
                            }
                        } else {
                            packageTail = "details?id=com.renrilin.advantage.aaservice";
                        }
                        break;
                    case 1:
                        packageTail = "details?id=com.renrilin.advantage.aaservice2";
                        break;
                    case 2:
                        packageTail = "details?id=com.advantage.air.aamyapp";
                        break;
                    case 3:
                        packageTail = "details?id=com.advantage.air.aamyapp2";
                        break;
                }
                if (packageTail != null) {
                    // packageTail is always one of the fixed strings from the switch above
                    final String uriString = "market://"+packageTail;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uriString));
                    // CLEAR_TOP is set on the market intent only, not on the web fallback below.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        // Try the play store
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        // Fall back to showing the store in a browser
                        Messages.logError(anfe);
                        // The web fallback reuses the same packageTail, so both routes lead to the
                        // same listing.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/" + packageTail)));
                    }
                }
                break;
            case R.id.upgrade_later:
                AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(getContext());
                // The checker's disabled flag is set even when no listener is attached.
                appVersionChecker.disabled.set(true);
                if (listener != null) {
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        // The WACA warning takes priority over the lights warning. A null
                        // hasLights counts as no lights, and when neither warning applies the
                        // listener is told at once that the screen is finished.
                        if (appVersionChecker.isMyAppInstalled(getContext())) {
                            showWacaDialog();
                        } else if (masterStore.masterData.system.hasLights != null
                                && masterStore.masterData.system.hasLights
                                && appVersionChecker.isAaServiceAnyInstalled(getContext())) {
                            showLightsDialog();
                        } else {
                            listener.onFinished();
                        }
                    }
                }
                break;
            // Later in the WACA dialog finishes the screen, while Back only closes the dialog and
            // stays here.
            case R.id.buttonUpdateLater:
                if (listener != null) {
                    listener.onFinished();
                }
                dismissWacaDialog();
                break;
            case R.id.buttonBack:
                dismissWacaDialog();
                break;
            case R.id.buttonUpdateLaterLightsDialogWarning:
                if (listener != null) {
                    // This is the only path that saves a last-viewed fragment, and it runs only
                    // when a listener is attached; the dialog is dismissed either way.
                    AppPrefs.saveLastViewedFragment(getContext(),"FragmentAircon");
                    listener.onFinished();
                }
                dismissLightsDialog();
                break;
            case R.id.buttonBackLightsDialogWarning:
                dismissLightsDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, container, false);

        // Clearing first keeps the index-based add() calls in step with the new view: with empty
        // lists, adds at 0, 1, 2 and 3 simply append in slot order.
        upgradeItemViews.clear();
        upgradeButtons.clear();

        setupUpgradeItem(view, R.id.upgrade_myplace, 0);
        setupUpgradeItem(view, R.id.upgrade_aaservice, 1);
        setupUpgradeItem(view, R.id.upgrade_aawaca, 2);
        setupUpgradeItem(view, R.id.upgrade_aawaca2, 3);

        aawacaView = view.findViewById(R.id.upgrade_aawaca);
        aawaca2View = view.findViewById(R.id.upgrade_aawaca2);
        blurbView = view.findViewById(R.id.upgrade_blurb);
        instructionsView = view.findViewById(R.id.instructions);

        upgradeLaterButton = view.findViewById(R.id.upgrade_later);
        upgradeLaterButton.setOnClickListener(this);

        TextView ver = view.findViewById(R.id.aa_version_text);
        // The version label is fixed text, not read from the package.
        ver.setText("v15.436 ");

        return view;
    }

    private void showWacaDialog() {
        wacaUpdateDialog = new Dialog(getContext());
        // requestWindowFeature must come before setContentView. The transparent background lets
        // the layout draw its own shape, and touches outside do not cancel the dialog, so the user
        // has to pick Back or Later.
        wacaUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wacaUpdateDialog.setContentView(R.layout.dialog_waca_update_required_warning);
        wacaUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        wacaUpdateDialog.findViewById(R.id.buttonBack).setOnClickListener(this);
        wacaUpdateDialog.findViewById(R.id.buttonUpdateLater).setOnClickListener(this);
        wacaUpdateDialog.setCanceledOnTouchOutside(false);
        wacaUpdateDialog.show();
    }

    private void dismissWacaDialog() {
        // The null check makes repeat calls harmless, and clearing the field lets the next show
        // build a new dialog.
        if(wacaUpdateDialog!=null){
            wacaUpdateDialog.dismiss();
            wacaUpdateDialog = null;
        }
    }

    private void showLightsDialog() {
        // Built the same way as the WACA dialog, but with the lights layout, and its two buttons
        // are routed to onClick.
        lightsUpdateDialog = new Dialog(getContext());
        lightsUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lightsUpdateDialog.setContentView(R.layout.dialog_update_required_for_lights_warning);
        lightsUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        lightsUpdateDialog.findViewById(R.id.buttonBackLightsDialogWarning).setOnClickListener(this);
        lightsUpdateDialog.findViewById(R.id.buttonUpdateLaterLightsDialogWarning).setOnClickListener(this);
        lightsUpdateDialog.setCanceledOnTouchOutside(false);
        lightsUpdateDialog.show();
    }

    private void dismissLightsDialog() {
        if(lightsUpdateDialog!=null){
            lightsUpdateDialog.dismiss();
            lightsUpdateDialog = null;
        }
    }

    private void setupUpgradeItem(View view, int containerId, int idx) {
        View rowView = view.findViewById(containerId);
        // The row and its store button both route to onClick, but only the button carries its slot
        // index as a tag from the start.
        rowView.setOnClickListener(this);
        upgradeItemViews.add(idx, rowView);

        Button playStoreButton = rowView.findViewById(R.id.upgrade_play_store);
        playStoreButton.setTag(idx);
        playStoreButton.setOnClickListener(this);
        upgradeButtons.add(idx, playStoreButton);

        ImageView tickView = rowView.findViewById(R.id.upgrade_play_tick);
        upgradeTickViews.add(idx,tickView);

        TextView nameView = rowView.findViewById(R.id.upgrade_app_name);
        upgradeNameViews.add(idx,nameView);

        // Slot 0 is named after the running app by package-name substring, checked in order;
        // updateUpgradeVisibility may later rename it AAService v1.
        switch (idx) {
            case 0:
                if (ActivityMain.packageName.get().contains("myair4")) {
                    nameView.setText("MyAir4");
                } else if (ActivityMain.packageName.get().contains("ezone")) {
                    nameView.setText("e-zone");
                } else if (ActivityMain.packageName.get().contains("zone10")) {
                    nameView.setText("Zone10e");
                } else {
                    nameView.setText("MyPlace");
                }
                break;
            case 1:
                nameView.setText("AAService v2");
                break;
            case 2:
                nameView.setText("AAWACA v1");
                break;
            case 3:
                nameView.setText("AAWACA v2");
                break;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        updateUpgradeVisibility();
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(getContext());

            // Later is hidden only when hasAircons is explicitly false; a null value keeps it
            // visible. Both values are read under the MasterStore class lock.
            if (masterStore.masterData.system.hasAircons != null
                    && !masterStore.masterData.system.hasAircons
                    && appVersionChecker.isAaServiceAnyInstalled(getContext())) {
                // System has no aircons and AAService is installed: remove the option to upgrade later.
                upgradeLaterButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateUpgradeVisibility() {

        AppVersionChecker appVersionChecker = AppVersionChecker.getInstance(getContext());
        // An installed zone app takes precedence over the first service app for slot 0. With
        // neither, the row turns INVISIBLE and keeps its space in the layout.
        if(AppVersionChecker.isAnyZoneAppInstalled(getContext())) {
            // The row keeps the app name given in setupUpgradeItem; only the next branch renames
            // slot 0.
            upgradeButtons.get(0).setVisibility(View.VISIBLE);
            upgradeTickViews.get(0).setVisibility(View.INVISIBLE);
            upgradeItemViews.get(0).setTag(0);
            hasAaServiceV2 = true;
        } else if(appVersionChecker.isAaServiceAvailable(getContext())) {
            upgradeButtons.get(0).setVisibility(View.VISIBLE);
            upgradeTickViews.get(0).setVisibility(View.INVISIBLE);
            upgradeItemViews.get(0).setTag(0);
            upgradeNameViews.get(0).setText("AAService v1");
            hasAaServiceV2 = false;
        } else {
            upgradeItemViews.get(0).setVisibility(View.INVISIBLE);
        }

        if(appVersionChecker.isAaService2Available(getContext())) {
            upgradeButtons.get(1).setVisibility(View.VISIBLE);
            upgradeTickViews.get(1).setVisibility(View.INVISIBLE);
            upgradeItemViews.get(1).setTag(1);
        } else {
            upgradeItemViews.get(1).setVisibility(View.INVISIBLE);
        }

        // Each WACA row depends first on its app being installed at all, and then on an update
        // being available.
        CommonFuncs commonFuncs = new CommonFuncs();
        if(commonFuncs.isPackageInstalled(getContext(),"com.advantage.air.aamyapp")) {
            aawacaView.setVisibility(View.VISIBLE);
            blurbView.setVisibility(View.GONE);
            if(appVersionChecker.isWacaV1Available(getContext())) {
                // Instructions are hidden whenever either WACA app has an update. The blurb is
                // GONE once the first WACA app is installed; otherwise it is INVISIBLE and still
                // holds its space.
                instructionsView.setVisibility(View.INVISIBLE);
                upgradeButtons.get(2).setVisibility(View.VISIBLE);
                upgradeTickViews.get(2).setVisibility(View.INVISIBLE);
                upgradeItemViews.get(2).setTag(2);
            } else {
                upgradeItemViews.get(2).setVisibility(View.INVISIBLE);
            }
        } else {
            aawacaView.setVisibility(View.GONE);
            blurbView.setVisibility(View.INVISIBLE);
        }

        if(commonFuncs.isPackageInstalled(getContext(),"com.advantage.air.aamyapp2")) {
            aawaca2View.setVisibility(View.VISIBLE);
            if(appVersionChecker.isWacaV2Available(getContext())) {
                instructionsView.setVisibility(View.INVISIBLE);
                upgradeButtons.get(3).setVisibility(View.VISIBLE);
                upgradeTickViews.get(3).setVisibility(View.INVISIBLE);
                upgradeItemViews.get(3).setTag(3);
            } else {
                upgradeItemViews.get(3).setVisibility(View.INVISIBLE);
            }
        } else {
            // Unlike the first WACA row, which goes GONE, this row stays INVISIBLE and keeps its
            // space.
            aawaca2View.setVisibility(View.INVISIBLE);
        }
    }



}

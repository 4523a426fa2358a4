/*
 * Base class for help screens that show a web page: subclasses supply the address through
 * getHelpUrl. With caching turned off, the page is reloaded on every resume and hidden on pause.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrilin.advantage.myair4.R;

public abstract class HelpWebViewFragment extends Fragment {

    private static final String TAG = "HelpWebViewFragment";

    private  WebView helpWebView;


    /**
     * Called twice in each onResume, once to log and once to load, so it is expected to return the
     * same value both times.
     */
    protected abstract String getHelpUrl();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lights_help, container, false);

        // Get the components.
        helpWebView = view.findViewById(R.id.help_webview);

        // Configure webview.
        helpWebView.setWebViewClient(new WebViewClient());
        // Turning off the app cache and using LOAD_NO_CACHE makes each load fetch the page from
        // the network instead of a stored copy.
        helpWebView.getSettings().setAppCacheEnabled(false);
        helpWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, getHelpUrl());
        // Loading on every resume means that coming back to the screen reloads the page from the
        // start.
        helpWebView.loadUrl(getHelpUrl());
        helpWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is hidden while paused and shown again right after the reload in onResume.
        helpWebView.setVisibility(View.GONE);
    }


}

/*
 * Fragment whose whole view is a JavaScript-enabled WebView built in code; it loads one page
 * chosen from its arguments and, when that page fails, swaps itself in frame_container for
 * SearchFragment, handing over the failing URL so that screen can retry it.
 */
package com.prirovio.profittill.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.prirovio.profittill.R;

/** Shows the store page ("redirectSdUrl" when given, else "key"); SearchFragment when it can't load. */
public class DealsHomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // Replace rather than add, so the failed WebView is dropped; MainActivityTest shows the
        // offline screen reloading finishingurl once a network is back.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Fragment searchFragment = new SearchFragment();
                Bundle args = new Bundle();
                args.putString("finishingurl", failingUrl);
                args.putString("fragmentNumber", "1");
                searchFragment.setArguments(args);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, searchFragment).commit();
            }
        });
        // The arguments must be set; redirectSdUrl wins over key when both are present.
        String redirectSdUrl = getArguments().getString("redirectSdUrl");
        webView.loadUrl(redirectSdUrl != null ? redirectSdUrl : getArguments().getString("key"));
        return webView;
    }
}

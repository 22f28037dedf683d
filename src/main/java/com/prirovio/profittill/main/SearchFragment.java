/*
 * Shows a retry screen for the page URL passed in as "finishingurl", with "fragmentNumber" saying
 * which page it came from. On creation it matches that URL against a '|'-separated list from the
 * exception.urls.redirect setting and, on a match, starts MainActivity on its default deals page.
 * The retry button, when mobile data or wifi is connected or connecting, swaps this fragment for a
 * DealsHomeFragment loading the same URL. The back key also leads to MainActivity's deals page.
 */
package com.prirovio.profittill.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.prirovio.profittill.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SearchFragment extends Fragment {

    Button retry;
    String finalURL;
    String fragmentNumber;

    SharedPreferences userData, apiData;
    SharedPreferences.Editor userDataEditor, apiSettingsEditor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        userData = getActivity().getSharedPreferences("User_Data", Context.MODE_PRIVATE);
        apiData = getActivity().getSharedPreferences("API_Data", Context.MODE_PRIVATE);
        userDataEditor = userData.edit();
        apiSettingsEditor = apiData.edit();

        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        retry = rootView.findViewById(R.id.checkInternet);

        // The URL to reload; both arguments are read from the bundle the caller set.
        finalURL = getArguments().getString("finishingurl");
        Log.d("Finish Url", "Finish Url" + finalURL);
        List<String> exceptionUrls = new ArrayList<String>();
        // StringTokenizer skips empty tokens, so an empty setting gives no entries and
        // "login||logout" gives two.
        StringTokenizer stokens = new StringTokenizer(apiData.getString("exception.urls.redirect", ""), "|");
        while (stokens.hasMoreTokens()) {
            exceptionUrls.add(stokens.nextToken());
        }
        for (String exceptionUrl : exceptionUrls) {
            // A substring match; only the first matching entry acts, then the loop stops.
            if (finalURL.contains(exceptionUrl)) {
                Toast.makeText(getActivity(), apiData.getString("redirect.exception.message", "Redirecting to deals"), Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getActivity(), MainActivity.class);
                // MainActivity parses "0" into flag 0 and shows its default deals page.
                i.putExtra("displayView", "0");
                startActivity(i);
                break;
            }
        }
        fragmentNumber = getArguments().getString("fragmentNumber");

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns true while a network is still connecting, so the reload may start before
                // the link is usable.
                if (isInternetOn()) {
                    try {
                        if ((!TextUtils.isEmpty(finalURL)) && (finalURL != null)) {
                            // Only fragmentNumber "1" reloads the page; other values do nothing. A
                            // null fragmentNumber throws here and the catch loads the same page
                            // anyway.
                            if (fragmentNumber.equalsIgnoreCase("1")) {
                                
                                Fragment dealFragment = new DealsHomeFragment();
                                Bundle args1 = new Bundle();
                                args1.putString("key", finalURL);
                                dealFragment.setArguments(args1);

                                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.frame_container, dealFragment);
                                // Kept on the back stack, so back from the reloaded page returns
                                // to this screen.
                                fragmentTransaction.addToBackStack(null);
                                fragmentTransaction.commit();
                            }

                        }

                    } catch (Exception e) {

                        Fragment dashboardFragment = new DealsHomeFragment();
                        Bundle args1 = new Bundle();
                        args1.putString("key", finalURL);
                        dashboardFragment.setArguments(args1);

                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.frame_container, dashboardFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                } else {
                    Toast.makeText(getActivity(), "No Internet Connection. Please try again after some time.", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // A view gets key events only while focused; onResume gives it focus, and only when
        // online.
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    switch( keyCode )
                    {
                        case KeyEvent.KEYCODE_BACK:
                            Intent i = new Intent(getActivity(), MainActivity.class);
                            i.putExtra("displayView", "0");
                            startActivity(i);
                            // Returning true consumes the key, so the activity never handles this
                            // back press itself.
                            return true;
                    }
                }

                return false;
            }
        } );


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isInternetOn()) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // Replaces the listener set in onCreateView; returning false lets the back key also
            // reach the activity's own handling after MainActivity is started.
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            try {
                                Intent i = new Intent(getActivity(), MainActivity.class);
                                i.putExtra("displayView", "0");
                                startActivity(i);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    public final boolean isInternetOn() {
        ConnectivityManager connec = (ConnectivityManager) getActivity().getSystemService(getActivity().getBaseContext().CONNECTIVITY_SERVICE);

        // Connected or connecting on either mobile or wifi counts as online; a wifi-only device
        // with wifi up returns true because its missing mobile network reads as disconnected.
        if (state(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED || state(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING || state(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING || state(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED) {
            return true;
        } else if (state(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED || state(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED) {
            return false;
        }
        return false;
    }

    /** The state of the network of this type; a device without such a network, e.g. a wifi-only tablet, has it disconnected. */
    private static NetworkInfo.State state(ConnectivityManager connec, int type) {
        NetworkInfo info = connec.getNetworkInfo(type);
        return info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


}

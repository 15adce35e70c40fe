/*
 * Holds the converter screen: a choose-video button and a banner ad whose pause, resume and
 * destroy follow the fragment. With storage permission the button starts MainActivity's video
 * picker. Without it, the button shows a toast and asks for permissions, and the user must tap
 * again after granting. showFinishedDialog reports where the MP3 was saved, as a dialog when the
 * static flag is set, otherwise as a toast.
 */
package com.ObviVan.videotoaudioconverter.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.R;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ConverterFragment extends Fragment {
    /**
     * Static, so every instance shares it. showFinishedDialog reads it to choose between a dialog
     * and a toast.
     */
    static boolean isActivityActive = false;
    private Button chooseVideoButton;
    public String TAG = "ConverterFragmentTAG";
    private AdView mAdView;
    private String videoSourcePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_converter, container, false);
        mAdView = view.findViewById(R.id.converter_fragment_banner_adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        chooseVideoButton = view.findViewById(R.id.chooseVideoButton);
        chooseVideoButton.setOnClickListener(view1 -> {
            // Permission is checked against the application context, not the fragment's activity.
            if (BRUtils.hasStoragePermissions(MainActivity.appContext)) {
                Log.i(TAG, "ChooseVideoButton.onClick() : Storage Permission is Granted!");
                MainActivity.startPickVideoActivity();
            }
            else {
                Log.i(TAG, "ChooseVideoButton.onClick() : Storage Permission is Not Granted!");
                Toast.makeText(MainActivity.appContext, "Please Allow Permissions!", Toast.LENGTH_SHORT).show();
                requestStoragePermissions();
            }
        });
        mAdView.loadAd(adRequest);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null)
            mAdView.destroy();
    }

    //Show Converted File Dialog
    private void showFinishedDialog() {
        // When the flag is false, falls back to a toast, which needs no window.
        if (isActivityActive) {
            try {
                // The dialog is themed over the application context. If that context has no window
                // token, show() throws BadTokenException, which is caught below and only logged.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.appContext, R.style.BR_DialogStyle));
                builder.setCancelable(true);
                // The later call wins, so back and outside touches do not dismiss it and only
                // "Done" closes the dialog.
                builder.setCancelable(false);
                builder.setTitle("Converted Successfully !");
                // From API 30 the message is fixed text. Lower levels show the runtime
                // APP_DIR_PATH.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //Android 11 and above
                    builder.setMessage("Audio/MP3 Saved In: Music/Unknown/ExampleDev_Video_To_Mp3/");
                }
                else {
                    builder.setMessage("Audio/MP3 Saved In: " + BRUtils.APP_DIR_PATH);
                }

                builder.setPositiveButton("Done", (dialog, which) -> {
                    dialog.dismiss();
                });

                builder.show();
            }
            catch (WindowManager.BadTokenException e) {
                Log.i(TAG, e.toString());
                e.printStackTrace();
            }
        }
        else {
            // Unlike the dialog, the toast shows APP_DIR_PATH on every API level.
            Toast.makeText(MainActivity.appContext, "Audio/MP3 Saved In: " + BRUtils.APP_DIR_PATH, Toast.LENGTH_LONG).show();
        }
    }

    private void requestStoragePermissions()
    {
        Log.i(TAG, "requestStoragePermissions()");
        // Below Android 6 permissions are granted at install, so nothing is requested. The result
        // comes back to the fragment under REQUEST_PERMISSIONS_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(BRUtils.PERMISSIONS, BRUtils.REQUEST_PERMISSIONS_CODE);
        }
    }

}

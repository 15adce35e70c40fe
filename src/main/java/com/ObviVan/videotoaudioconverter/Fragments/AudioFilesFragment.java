/*
 * Lists the files in the app's storage directory, newest first, through RecyclerViewAdapter, with
 * swipe-to-refresh and a banner ad that follows the fragment's lifecycle. The RecyclerView, the
 * adapter and the refresh layout are static fields, so setUpRecyclerView can be called without an
 * instance. It only works after onCreateView has stored the view. Each call builds a fresh layout
 * manager and adapter from a new directory listing. The first listing runs only when storage
 * permission is already granted.
 */
package com.ObviVan.videotoaudioconverter.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ObviVan.videotoaudioconverter.Activities.MainActivity;
import com.ObviVan.videotoaudioconverter.Classes.RecyclerViewAdapter;
import com.ObviVan.videotoaudioconverter.Model.VideoFileModel;
import com.ObviVan.videotoaudioconverter.R;
import com.ObviVan.videotoaudioconverter.Utils.BRUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public class AudioFilesFragment extends Fragment {
    private final String KEY_RECYCLER_STATE = "recycler_state";
    private static final String TAG = "DownloadsFragmentTAG";

    /**
     * Static and read in onResume and onPause. While it is null, no scroll state is applied.
     */
    private static Bundle mBundleRecyclerViewState;
    public static RecyclerViewAdapter recyclerViewAdapter;

    /**
     * Static, so it is shared by all instances and overwritten on each listing.
     */
    private static File[] files;
    /**
     * Set in onCreateView; setUpRecyclerView dereferences it, so calling that method earlier
     * throws NullPointerException.
     */
    private static RecyclerView recyclerView;

    private AdView mAdView;

    public static SwipeRefreshLayout swipeRefreshLayout;
    Parcelable listState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_files, container, false);

        mAdView = view.findViewById(R.id.audio_files_fragment_banner_ad_unit_adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        recyclerView = view.findViewById(R.id.recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipeRecyclerView);
        // The list is rebuilt synchronously on the main thread. The spinner then stays for a fixed
        // 1 * 1000 ms, whether the listing took more or less time.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            setUpRecyclerView();

            (new Handler()).postDelayed(() -> {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(view.getContext().getApplicationContext(), R.string.refreshed_string, Toast.LENGTH_SHORT).show();
            }, 1 * 1000);
        });

        // Without permission the list stays empty until the user pulls to refresh.
        if (BRUtils.hasStoragePermissions(getActivity())) {
            setUpRecyclerView();
        }
        mAdView.loadAd(adRequest);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layout manager is set only in setUpRecyclerView, so that method must have run before
        // this. Otherwise requireNonNull throws NullPointerException.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            Objects.requireNonNull(layoutManager).onRestoreInstanceState(listState);
        }

        if (mAdView != null)
            mAdView.resume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Applies the same stored state as onResume, but checks the view and the layout manager
        // for null first.
        if (mBundleRecyclerViewState != null && recyclerView != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            if (recyclerView.getLayoutManager() != null)
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);

        }

        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdView != null)
            mAdView.destroy();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Clears the badge on tab index 1 on every visibility change, both shown and hidden. It
        // relies on MainActivity.tabLayout having been set.
        TabLayout.Tab tab = MainActivity.tabLayout.getTabAt(1);

        if (tab != null) {
            tab.removeBadge();
        }

    }

    public static void setUpRecyclerView() {
        recyclerView.setHasFixedSize(true);
        // A new layout manager and adapter on each call reset the scroll position to the top.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerViewAdapter = new RecyclerViewAdapter(recyclerView.getContext(), getData());
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerViewAdapter.notifyDataSetChanged();
    }

    //Lists the files in the app directory, newest first
    private static ArrayList<VideoFileModel> getData() {
        final ArrayList<VideoFileModel> currentList = new ArrayList<>();

        //Load Files
        try {
            // Sets the storage path lazily on the first listing if nothing has set it yet.
            if (BRUtils.APP_DIR_PATH == null)
                BRUtils.setStorageDestinationPath(MainActivity.appContext.getApplicationContext());

            File appDirectory = new File(BRUtils.APP_DIR_PATH);
            // listFiles returns null when the path is not a readable directory. Subdirectories
            // come back as entries too.
            files = appDirectory.listFiles();

            if (files != null) {
                // Sorts by descending lastModified: files stamped 2000 and 1000 order as 2000
                // first. Arrays.sort is stable for objects, so equal stamps keep listing order.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        }
                        else if (o1.lastModified() < o2.lastModified()) {
                            return +1;
                        }
                        else {
                            return 0;
                        }
                    }
                });
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];

                    VideoFileModel videoFileModel = new VideoFileModel();
                    // The label is the 1-based rank after sorting, so "Saved File: 1" is the
                    // newest file. Labels shift whenever a newer file appears.
                    videoFileModel.setName("Saved File: " + (i + 1));
                    videoFileModel.setFilename(f.getName());
                    videoFileModel.setUri(Uri.fromFile(f));
                    videoFileModel.setPath(files[i].getAbsolutePath());
                    currentList.add(videoFileModel);
                }
            }
            else {
                Log.i(TAG, "No VideoFileModel Found.");
            }

        }
        catch (Exception e) {
            // Any failure returns the models collected so far, which may be an empty list.
            e.printStackTrace();
            Log.i(TAG, "getData() Exception: " + e);
        }

        return currentList;
    }

}

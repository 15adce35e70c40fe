/*
 * Binds a list of saved-file models to rows that show a Glide thumbnail with a play icon and a
 * delete button. Tapping a thumbnail whose URI ends in ".mp3" opens AudioPlayerActivity through a
 * FileProvider URI. Delete asks for confirmation, then removes the file from disk, drops its row
 * from the shared list, refreshes the rows and asks the media scanner to rescan the path.
 */
package com.ObviVan.videotoaudioconverter.Classes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ObviVan.videotoaudioconverter.Activities.AudioPlayerActivity;
import com.ObviVan.videotoaudioconverter.Model.VideoFileModel;
import com.ObviVan.videotoaudioconverter.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    static final String TAG = "RecyclerViewAdapterTAG";
    /**
     * Stored as passed, with no copy, so removals in the delete handler change the caller's list,
     * and getItemCount follows them.
     */
    private ArrayList<VideoFileModel> videoFilesModelList;
    private Context context;

    public RecyclerViewAdapter(Context context, ArrayList<VideoFileModel> videoFilesModelList) {
        this.context = context;
        this.videoFilesModelList = videoFilesModelList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item_layout, null, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        VideoFileModel videoFileModel = videoFilesModelList.get(position);
        // For file: URIs such as those built with Uri.fromFile, getPath yields the plain
        // filesystem path, so this File points at the saved file itself.
        File file = new File(videoFileModel.getUri().getPath());

        // Shown for every row, whatever the file type.
        viewHolder.playVideoIcon.setVisibility(View.VISIBLE);
        Glide.with(context)
                .load(videoFileModel.getUri())
                .into(viewHolder.savedImage);

        ////////////////////////////////////////////
        //Open MP3 files in the audio player
        viewHolder.savedImage.setOnClickListener(view -> {
            // The match is case-sensitive, so "song.MP3" or any other extension makes the tap do
            // nothing.
            if (videoFileModel.getUri().toString().endsWith(".mp3")) {
                // The authority is the package name plus ".provider" and must match a declared
                // FileProvider. getUriForFile throws IllegalArgumentException for a file outside
                // that provider's configured paths.
                Uri mp3Uri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider", file);

                Intent goTo = new Intent(context, AudioPlayerActivity.class);
                goTo.setData(mp3Uri);
                // The raw path and name travel as extras next to the content URI set as the
                // intent's data.
                goTo.putExtra("audioFilePath", file.getPath());
                goTo.putExtra("audioFileName", file.getName());
                try {
                    context.startActivity(goTo);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, R.string.no_activity_found_toast_message_string, Toast.LENGTH_LONG).show();
                }
            }
        });

        //////////////////////////////////////////////
        ////////////////Delete Button////////////////
        viewHolder.deleteVideoButton.setOnClickListener(view -> {
            // position is the value captured at the last bind. The full refresh after a removal
            // rebinds every row, so later clicks capture the shifted positions.
            String filePath = videoFilesModelList.get(position).getPath();
            File deleteFile = new File(filePath);
            //Create Alert Dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), R.style.BR_AlertDialogStyle);
            builder.setMessage(R.string.delete_audio_dialog_message_string);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes_string, (dialog, which) -> {
                try {
                    // A missing file leaves the row in place. A file that delete() could not
                    // remove goes to the catch below and keeps its row.
                    if (deleteFile.exists()) {
                        boolean isDeleted = deleteFile.delete();
                        if (!isDeleted) {
                            throw new IOException("Could not delete " + filePath);
                        }
                        // The item leaves the list before the adapter is notified, so the notify
                        // calls see the new size. For example, deleting row 2 of 5 leaves 4 items.
                        videoFilesModelList.remove(position);
                        notifyItemRemoved(position);

                        // The full refresh rebinds every remaining row, so each click lambda picks
                        // up its new index and file.
                        notifyItemRangeChanged(position, videoFilesModelList.size());
                        notifyDataSetChanged();

                        //Toast Message For File Deleted
                        Toast.makeText(view.getContext(), R.string.audio_deleted_successfully_toast_message_string, Toast.LENGTH_SHORT).show();

                        // If Deleted, Let System Know
                        if (isDeleted) {
                            // Scanning a path that no longer exists lets the media store drop its
                            // entry. The same path is passed twice with two MIME types, and the
                            // callback only logs each completed path.
                            MediaScannerConnection.scanFile(context,
                                    new String[]{filePath, filePath},
                                    new String[]{"image/jpg", "video/mp4"},
                                    new MediaScannerConnection.MediaScannerConnectionClient() {
                                        @Override
                                        public void onMediaScannerConnected() {
                                        }

                                        @Override
                                        public void onScanCompleted(String path, Uri uri) {
                                            Log.i(TAG, "onScanCompleted() VideoPath: " + path);
                                        }
                                    }
                            );
                        }
                    }
                    // Also reached for a missing file, so the dialog closes with no toast and the
                    // row stays.
                    dialog.dismiss();
                } catch (Exception e) {
                    // Catches the IOException thrown above and any other failure during delete or
                    // notify; the row and the list stay as they were.
                    Toast.makeText(view.getContext(), R.string.audio_not_deleted_toast_message_string, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }).setNegativeButton(R.string.cancel_string, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    @Override
    public int getItemCount() {
        return videoFilesModelList.size();
    }

    /**
     * Looks up the row's views once per holder. findViewById returns null for an ID that is absent
     * from the inflated layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView savedImage;
        ImageView convertToAudioButton;
        ImageView deleteVideoButton;
        ImageView playVideoIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            savedImage = itemView.findViewById(R.id.mainImageView);
            playVideoIcon = itemView.findViewById(R.id.playButtonImage);
            deleteVideoButton = itemView.findViewById(R.id.deleteID);
        }
    }
}

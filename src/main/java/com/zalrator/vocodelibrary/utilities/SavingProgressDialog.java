/*
 * Shows a cancelable horizontal progress dialog while a recording is saved to the given file name,
 * and holds the callback to be told about the save. The fragment keeps itself across activity
 * recreation, so the fields set in the constructor stay in place. Callers push progress through
 * setPercent. When the fragment is finally destroyed and a callback is set, it is told the save
 * failed.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zalrator.vocodelibrary.audio.VocodeAudioTrack;

public class SavingProgressDialog extends DialogFragment {
    /**
     * Key of the percentage saved in a progress message's data.
     */
    public static final String VALUE = "value";

    String filename;
    VocodeAudioTrack.RecordingSavedCallback callback;

    public static SavingProgressDialog newInstance(VocodeAudioTrack.RecordingSavedCallback cb, String filename) {
        return new SavingProgressDialog(cb, filename);
    }

    /**
     * Leaves the file name and callback null, so the message reads "null" and no failure is
     * reported on destroy.
     */
    public SavingProgressDialog() {

    }

    public SavingProgressDialog(VocodeAudioTrack.RecordingSavedCallback cb, String filename) {
        callback = cb;
        this.filename = filename;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name and callback live only in fields, not in arguments, so keeping the
        // instance is what stops them being lost on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (callback != null) {
            callback.recordingSaveFailed();
        }
    }

    @Override
    public ProgressDialog onCreateDialog(Bundle savedInstanceState) {

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage("Saving file to: " + filename);
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return dialog;
    }

    /**
     * Casts by truncation, e.g. 42.9 shows as 42; does nothing while no dialog is attached.
     */
    public void setPercent(double percent) {
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress((int) percent);
        }
    }
}

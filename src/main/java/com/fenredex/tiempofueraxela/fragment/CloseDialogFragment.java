package com.fenredex.tiempofueraxela.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import com.fenredex.tiempofueraxela.R;

/**
 * Shown by MainActivity when there is no network. It only warns: its one button closes the
 * dialog, and the screen stays open.
 */
public class CloseDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.dialog_close_message)
                // AlertDialog dismisses itself after any button click.
                .setPositiveButton(R.string.dialog_close_ok, null);
        return builder.create();
    }
}

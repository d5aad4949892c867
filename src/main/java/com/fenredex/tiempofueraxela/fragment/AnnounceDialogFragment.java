/*
 * Builds a dialog that can only be closed with its buttons and shows the text passed in the
 * fragment's arguments. An integer type picks the title and icon. Cancel only dismisses; the call
 * button opens the phone dialer with the announcement number. onCreateDialog assembles the dialog,
 * then onStart restyles the call button once it exists.
 */
package com.fenredex.tiempofueraxela.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenredex.tiempofueraxela.R;

import static com.fenredex.tiempofueraxela.io.LocalConstants.PHONE_NUMBER_ANNOUNCE;

public class AnnounceDialogFragment extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Blocks dismissal by the back key or an outside tap, so the user must pick one of the two
        // buttons.
        this.setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The fragment needs an arguments Bundle before it is shown, or getArguments() returns
        // null and this throws. Type 1 gives the announcement title and icon, 2 the donation ones,
        // and 0 or any other value sets neither.
        switch (this.getArguments().getInt("type"))
        {
            // any other type: no title nor icon
            case 1: // announce
                builder.setTitle(R.string.dialog_announcement_title_1);
                builder.setIcon(R.drawable.announcement);
                break;

            case 2: // donation
                builder.setTitle(R.string.dialog_announcement_title_2);
                builder.setIcon(R.drawable.donation);
                break;

            default:
                break;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // There is no parent here because setView gives the dialog's own container.
        View viewInflater = inflater.inflate(R.layout.dialog_announce, null);
        TextView txtData = viewInflater.findViewById(R.id.txt_dialog_announce_data);
        // A missing "data" key gives null, which the TextView shows as empty text.
        txtData.setText(this.getArguments().getString("data"));

        builder.setView(viewInflater)

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The dialog closes itself after any button click, so an empty body still
                    // closes it.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                })

                .setPositiveButton(R.string.dialog_announcement_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty number shows a toast instead of dialing a bare "tel:" URI.
                        if (PHONE_NUMBER_ANNOUNCE.length() > 0){
                            // ACTION_DIAL only pre-fills the dialer, and the user still has to
                            // press call.
                            Intent intentP = new Intent(Intent.ACTION_DIAL);
                            intentP.setData(Uri.parse("tel:"+ PHONE_NUMBER_ANNOUNCE));
                            AnnounceDialogFragment.this.startActivity(intentP);
                        } else {
                            Toast.makeText(AnnounceDialogFragment.this.getActivity(), "No existe numero para llamar a cabina", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );

        return builder.create();
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // Color of Positive Button
        AlertDialog dialog = (AlertDialog)getDialog();
        // The button exists only after super.onStart() has shown the dialog, so this must come
        // after that call.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(Color.WHITE);
        positiveButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
    }
}

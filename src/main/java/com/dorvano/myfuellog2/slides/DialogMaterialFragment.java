/*
 * Shows the "what's new" dialog. It inflates a changelog list from a layout and picks a light or
 * dark alert style from the application's theme number. The list is then wrapped in an AlertDialog
 * whose only button closes it.
 */
package com.dorvano.myfuellog2.slides;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvano.myfuellog2.MyApplication;
import com.dorvano.myfuellog2.R;

import it.gmariotti.changelibs.library.view.ChangeLogRecyclerView;

public class DialogMaterialFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    // The view is inflated with no parent because setView below hands it to the dialog, which
	    // attaches it itself.
	    ChangeLogRecyclerView chgList = (ChangeLogRecyclerView) ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE))
	            .inflate(R.layout.changelog_fragment_dialogmaterial, null);

        int temaDialog = R.style.AppCompatAlertDialogStyle;

        // Only theme number 1 selects the dark style; every other value keeps the light style set
        // just above.
        if (MyApplication.getInstance().getNumeroTema() == 1)
             temaDialog = R.style.AppCompatAlertDialogStyleDark ;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), temaDialog);
        builder.setTitle(R.string.whats_new)
        		.setView(chgList)
               .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   dialog.dismiss();
                           }
                       });


        // Create the AlertDialog object and return it
        return builder.create();
	}

}

package com.ixvoza.addressbook.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.activities.MainActivity;

/**
 * Shown when the SIM's operator is not in the enabled list. Its button and cancel forward to
 * MainActivity.onCancelAndHideIcon.
 */
public class InfoDialogDisable extends DialogFragment implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = InfoDialogDisable.class.getName();

    public static InfoDialogDisable newInstance() {
        return new InfoDialogDisable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_dialog_disable, container, false);
        v.findViewById(R.id.bt_ok).setOnClickListener(this);
        return v;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((MainActivity) getActivity()).onCancelAndHideIcon(getDialog());
    }

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.bt_ok) {
            ((MainActivity) getActivity()).onCancelAndHideIcon(getDialog());
        }
    }

}

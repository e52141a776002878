/*
 * Title-less dialog fragment that forwards its three buttons and its cancellation to the hosting
 * MainActivity. Not now and cancellation go to onCancel, stop goes to onStopNotifyingMe, and
 * update now goes to onInstallMsgPlus. Each call passes the fragment's own Dialog so the activity
 * can dismiss it before finishing.
 */
package com.ixvoza.addressbook.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.addressbook.R;
import com.ixvoza.addressbook.activities.MainActivity;

public class InfoDialog extends DialogFragment implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = InfoDialog.class.getName();

    /**
     * The factory takes no arguments because the fragment keeps no state that a recreated instance
     * would need restored.
     */
    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_dialog, container, false);
        v.findViewById(R.id.bt_notnow).setOnClickListener(this);
        v.findViewById(R.id.bt_stop).setOnClickListener(this);
        v.findViewById(R.id.bt_updatenow).setOnClickListener(this);
        return v;
    }

    /**
     * Runs when the dialog is cancelled, such as by the back key. The cast assumes the host is
     * MainActivity and throws ClassCastException for any other host.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((MainActivity) getActivity()).onCancel(getDialog());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.bt_notnow:
                    ((MainActivity) getActivity()).onCancel(getDialog());
                    break;
                case R.id.bt_stop:
                    ((MainActivity) getActivity()).onStopNotifyingMe(getDialog());
                    break;
                case R.id.bt_updatenow:
                    ((MainActivity) getActivity()).onInstallMsgPlus(getDialog());
                    break;
            }
        }
    }

}

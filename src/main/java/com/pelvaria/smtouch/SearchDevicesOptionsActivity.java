/*
 * Dialog fragment holding one switch that shows and changes the native manual-transfer mode. The
 * view and the AlertDialog are built lazily and kept in fields, so repeated onUpdateDialog calls
 * reuse them, and the switch reads the native state only when the view is first inflated.
 */
package com.pelvaria.smtouch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;

import com.pelvaria.ares.R;

public class SearchDevicesOptionsActivity extends DialogFragment {

	private View m_View;
	private AlertDialog m_Dialog;

	private Switch m_ManualTransfer;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		onUpdateDialog();
		return m_Dialog;
	}

	public void onUpdateDialog() {

		if (m_View == null) {
			// The root is null because the AlertDialog provides the container through setView.
			m_View = LayoutInflater.from(getActivity()).inflate(R.layout.activity_search_devices_options, null, false);
			m_ManualTransfer = (Switch) m_View.findViewById(R.id.SwitchManually);
			boolean bManualTransferState = CSmJNIEntryPoint.IsManualTransferDistanceMode();
			m_ManualTransfer.setChecked(bManualTransferState);

			m_ManualTransfer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// By the time the click listener runs, the switch has already toggled, so
					// isChecked gives the new state, which is sent to native code at once.
					boolean bIsChecked = ((Switch) v).isChecked();
					CSmJNIEntryPoint.SetManualTransferDistanceMode(bIsChecked);
				}
			});
		}

		if (m_Dialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(m_View);
			m_Dialog = builder.create();
			m_Dialog.setTitle(R.string.laser_options);
		}
	}
}

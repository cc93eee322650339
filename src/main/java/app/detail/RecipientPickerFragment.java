package app.detail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.data.AppUtils;

/**
 * Lets the user pick a contact's phone number with the system contact picker, and hands the
 * picked row's URI back to the target fragment through onActivityResult with the target's request
 * code. The page itself only says what the pick is for.
 */
public class RecipientPickerFragment extends Fragment {
	public static final int PICK_REQUEST = 1;

	public static RecipientPickerFragment newInstance(boolean isRequest) {
		RecipientPickerFragment fragment = new RecipientPickerFragment();
		Bundle args = new Bundle();
		args.putBoolean("isRequest", isRequest);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated page does not ask again: the picker's answer still comes back to it.
		if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			try {
				startActivityForResult(pick, PICK_REQUEST);
			} catch (ActivityNotFoundException e) {
				AppUtils.showAlert((BaseActivity) getActivity(), 0, "Cannot Pick a Contact", "No contacts app is available.");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setBackgroundColor(Color.WHITE);  // covers the home grid below it
		text.setText(getArguments().getBoolean("isRequest") ? "Choose who to request a Briroto from"
				: "Choose who to send a Briroto to");
		return text;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PICK_REQUEST) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		Fragment target = getTargetFragment();
		int targetCode = getTargetRequestCode();
		getParentFragmentManager().popBackStack();
		if (target != null) {
			target.onActivityResult(targetCode, resultCode == Activity.RESULT_OK && data != null
					? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
		}
	}
}

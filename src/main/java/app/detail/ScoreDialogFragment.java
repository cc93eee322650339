/*
 * Dialog with a grid of 15 buttons labelled 1 to 15. Tapping one writes that count into the hole's
 * strokeCount and dismisses the dialog. Every dismissal reports to the target fragment, with
 * selectedStrokes as the result code. That code is 1 after a button tap and 0 otherwise, so
 * HoleFragment saves only when a score was chosen. The target must be a HoleFragment, since the
 * hole is read from it.
 */
package app.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.base.BaseActivity;
import app.drawable.Ids;
import app.drawable.Layouts;

import app.plist.Dictionary;
import app.plist.NumberValue;

public class ScoreDialogFragment extends DialogFragment {
	public Dictionary hole;
	public BaseActivity activity;
	/**
	 * Sent as the result code in onDismiss; reset to 0 in onCreate so a dismissal without a tap
	 * reports nothing chosen.
	 */
	public int selectedStrokes;
	
	@Override public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		// A dialog recreated after a rotation finds its hole through its target.
		hole = ((HoleFragment) getTargetFragment()).holeData;
		selectedStrokes = 0;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including back or outside taps, so the target always hears from
		// the dialog.
		getTargetFragment().onActivityResult(getTargetRequestCode(), selectedStrokes, null);
		super.onDismiss(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater= activity.getLayoutInflater();
		View frame = inflater.inflate(Layouts.dialog_gridview, null);
		final GridView gridview = (GridView) frame.findViewById(Ids.gridView);
		gridview.setAdapter(new ScoreAdapter(this));
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(frame);
		String title = getArguments().getString("pageTitle");
		builder.setTitle(title);
		return builder.create();
	}
	
	static public class ScoreAdapter extends BaseAdapter {
		public ScoreDialogFragment fragment;
		public LayoutInflater inflater;

		public ScoreAdapter(ScoreDialogFragment fragment) {
			this.fragment = fragment;
			inflater = LayoutInflater.from(fragment.activity);
		}
		
		@Override public int getViewTypeCount() {
			return 1;
		}

		@Override public int getCount() {
			return 15;
		}

		@Override public Object getItem(int position) {
			return position;
		}
		
		@Override public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View cell = convertView;
			
			if( cell == null ) {
				cell = inflater.inflate(Layouts.button_store, parent, false);
				Button button = (Button) cell;
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag holds the zero-based grid position, so the button tagged 4
						// stores a strokeCount of 5.
						fragment.hole.put("strokeCount", new NumberValue(1+((Integer) v.getTag())));
						ScoreDialogFragment dialog = fragment;
						// Must be set before dismiss, because dismiss leads to onDismiss, which
						// reads this value.
						dialog.selectedStrokes = 1;
						dialog.dismiss();
					}
				});
				// The listener is set only when a cell is first inflated.
			}
			// Label and tag are set on every bind, since cells are recycled.
			((Button) cell).setText(String.format(" %d ", 1+position));
			cell.setTag(position);
			
			return cell;
		}
	}
}

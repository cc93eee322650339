/*
 * Shows a serialized plist dictionary's "values" as a list of checkable rows and reports whether
 * the user changed the choice. newInstance packs the dictionary into the arguments, and onCreate
 * unpacks it. onCreateView records the "state" at open time. A checkbox tap writes the new state,
 * sets resultCode when it differs, and dismisses the dialog. onDismiss then hands resultCode to
 * the target fragment through onActivityResult, so the caller must set a target fragment and
 * request code. Cancelling also pops the activity's back stack.
 */
package app.detail;

import app.plist.NumberValue;
import app.plist.Dictionary;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.Prefs;
import app.drawable.Ids;
import app.drawable.Layouts;

import androidx.fragment.app.DialogFragment;


/**
 * Show a dialog with a custom list, return the selected index.
 */
public class ListDialogFragment extends DialogFragment
{
    public Dictionary dictionary;
    /**
     * Snapshot of "state" taken when the view is built, used to tell whether a tap changed the
     * selection.
     */
    public int selectedState;
    public BaseActivity activity;
    /**
     * 0 means no change and 2 means a different row was picked; onDismiss delivers it to the
     * target fragment.
     */
    public int resultCode;

    public static ListDialogFragment newInstance(Dictionary dictionary, String title)
    {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        args.putString("pageTitle", title);
        args.putByteArray("dictionary", AppUtils.toBytes(dictionary));
        return fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        //Account for swipe to hide behavior
        activity.getSupportFragmentManager().popBackStack();
    }

    //==[DialogFragment]===========================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(Layouts.dialog_listview, container, false);
        ListView listView = view.findViewById(Ids.listView);
        listView.setAdapter(new ListAdapter(this, dictionary));
        // "state" must be a NumberValue; its double value is truncated to the selected row index.
        selectedState = (int)((NumberValue)dictionary.map.get("state")).value;
        getDialog().setTitle(getArguments().getString("pageTitle"));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity)getActivity();
        dictionary = (Dictionary)AppUtils.fromBytes(getArguments().getByteArray("dictionary"));
        resultCode = 0;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The data intent is always null; the target learns only the request code and whether the
        // choice changed.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
        super.onDismiss(dialog);
    }

    //==[ListAdapter]==============================================================================

    public static class ListAdapter extends BaseAdapter
    {
        public ListDialogFragment owner;
        public Dictionary dictionary;
        public LayoutInflater inflater;

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getCount()
        {
            // The row count is the number of entries in the "values" sub-dictionary, whose keys
            // are the row indexes as strings "0", "1", and so on.
            return ((Dictionary)dictionary.map.get("values")).size();
        }

        @Override
        public Object getItem(int index)
        {
            return index;
        }

        @Override
        public long getItemId(int index)
        {
            return index;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // Row 2 reads the "values" entry with key "2".
            final String key = Integer.toString(position);
            RowHolder holder;
            if (view == null)
            {
                view = inflater.inflate(Layouts.listrow_rundetailcheck, parent, false);
                holder = new RowHolder();
                holder.label = view.findViewById(Ids.row1Text);
                holder.check = view.findViewById(Ids.checkBox);
                // The listener is created once per inflated row and reused when the row is
                // recycled, so it reads the position from the checkbox tag instead of capturing
                // it.
                holder.check.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        int pick = (Integer)v.getTag();
                        dictionary.put("state", new NumberValue(pick));
                        String defaultKey = dictionary.getString("defaultKey");
                        // With a "defaultKey" entry, the pick is also persisted under that
                        // preference name; without one, only the dictionary changes.
                        if (defaultKey != null)
                            Prefs.setInt(defaultKey, pick);
                        // Example: a dialog opened with state 1 keeps resultCode 0 when row 1 is
                        // tapped and gets 2 when row 3 is tapped.
                        if (pick != owner.selectedState)
                            owner.resultCode = 2;
                        owner.dismiss();
                    }
                });
                view.setTag(holder);
            }
            else
                holder = (RowHolder)view.getTag();
            // Set on every bind because a recycled row may now show a different position.
            holder.check.setTag(position);

            holder.label.setText(((Dictionary)dictionary.map.get("values")).getString(key));
            // Exactly the row whose index equals the current "state" is checked; the others are
            // cleared.
            holder.check.setChecked(((int)((NumberValue)dictionary.map.get("state")).value) == position);
            return view;
        }

        public ListAdapter(ListDialogFragment owner, Dictionary dictionary)
        {
            this.dictionary = dictionary;
            this.owner = owner;
            inflater = LayoutInflater.from(owner.activity);
        }

        public static class RowHolder
        {
            public TextView label;
            public CheckBox check;
        }
    }
}

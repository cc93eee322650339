/*
 * Shows a loading spinner layout, with a message line only when the public message field was set
 * to a non-empty string before onCreateView. A null or empty message hides the text view entirely
 * instead of leaving a blank line. The fragment adds no options menu.
 */
package app.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.drawable.Ids;
import app.drawable.Layouts;

/**
 * Provide a message while loading
 */
public class SpinnerFragment extends Fragment
{
    public String message;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(Layouts.fragview_spinner, container, false);
        TextView textView = view.findViewById(Ids.spinnerMessage);
        if (message != null && message.length() > 0)
            textView.setText(message);
        else
            textView.setVisibility(View.GONE);
        setHasOptionsMenu(false);
        return view;
    }
}

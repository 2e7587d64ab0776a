/*
 * Binds a list of environment names to list rows. Each row is a CheckedTextView showing the name
 * at that position, and a recycled row view is reused when the list supplies one.
 */
package com.telvofen.common.login.Fragment.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.telvofen.common.login.R;

import java.util.List;

public class SelectEnvironmentAdapter extends ArrayAdapter<String> {

    public SelectEnvironmentAdapter(Context context, List<String> environments) {
        // The resource id 0 is never used, because getView below inflates environment_item itself.
        super(context, 0, environments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String environmentName = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.environment_item, parent, false);
        }
        CheckedTextView name = convertView.findViewById(R.id.environment_item);
        name.setText(environmentName);
        return convertView;
    }
}

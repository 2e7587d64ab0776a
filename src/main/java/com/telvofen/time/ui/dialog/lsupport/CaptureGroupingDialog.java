/*
 * Shows a single-choice list of capture groupings inside a YesNoDialog, and on OK stores the
 * chosen one in preferences and broadcasts it. GroupsAdapter stores the selection as a value from
 * CaptureGroups.indexOf rather than as a row position, and compares each row against it. onCreate
 * seeds the selection from preferences. onSaveInstanceState and onViewCreated carry the selection
 * across recreation, and the positive listener persists and posts it.
 */
package com.telvofen.time.ui.dialog.lsupport;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.event.CaptureGroupingUpdated;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CaptureGroupingDialog extends YesNoDialog{

    /**
     * Bundle key under which the selected grouping index survives recreation.
     */
    public final static String ARG_SELECTED = "selected";

    private ListView mListView;

    private GroupsAdapter adapter;


    /**
     * Keeps one selected grouping and redraws the list whenever it changes, so exactly the
     * matching row's radio button is checked.
     */
    private static class GroupsAdapter extends BaseAdapter {
        private static class ViewHolder {
            TextView caption;
            RadioButton rButton;
        }

        private ArrayList<CaptureGroupingUpdated.CaptureGroups> data;
        /**
         * Stays -1 until set. While it is -1, no row's index matches, so nothing is checked.
         */
        private int selected = -1;
        private Context context;

        public GroupsAdapter(Context context, ArrayList<CaptureGroupingUpdated.CaptureGroups> data) {
            this.context = context;
            this.data = data;
        }

        public void setSelected(int selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selected;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is the grouping's CaptureGroups.indexOf value, the same value used for
            // the selection.
            return CaptureGroupingUpdated.CaptureGroups.indexOf(data.get(i));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches the label and radio button only for new views, and reuses the
            // holder for recycled ones.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_simple_listitem, parent, false);
                holder = new ViewHolder();
                holder.caption = (TextView) convertView.findViewById(R.id.textLabel);
                holder.rButton = (RadioButton) convertView.findViewById(R.id.radioButton);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String label = data.get(position).label;
            holder.caption.setText(label);
            // The checked state is recomputed from selected on every bind, so a single
            // notifyDataSetChanged is enough to repaint all the rows.
            holder.rButton.setChecked(CaptureGroupingUpdated.CaptureGroups.indexOf(data.get(position)) == selected);

            // The listener is replaced on every bind because it captures this row's position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changes only the in-memory choice. It reaches preferences only when OK is
                    // pressed.
                    selected = CaptureGroupingUpdated.CaptureGroups.indexOf(data.get(position));
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    private LinearLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(TranslationService.getTranslation(Translations.GROUP_BY));
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_OK_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
        setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Persists before dismissing and posting, so the stored value already matches the
                // one the event carries.
                preferencesManager.putCaptureGrouping(adapter.selected);
                dialog.dismiss();
                EventBus.getDefault().post(new CaptureGroupingUpdated(adapter.selected));
            }
        });

        adapter = new GroupsAdapter(getActivity(), CaptureGroupingUpdated.CaptureGroups.visibleGroupings());
        int captureGrouping = preferencesManager.getCaptureGrouping();
        // The stored grouping passes through safeIndex before it becomes the selection.
        adapter.setSelected(CaptureGroupingUpdated.CaptureGroups.safeIndex(captureGrouping));
    }

    @Override
    public View getContentView() {
        // The content is built in code as a vertical container holding a divider-less ListView
        // bound to the adapter.
        mContainer = new LinearLayout(getActivity());
        mContainer.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(getActivity());
        mListView.setDividerHeight(0);
        mListView.setDivider(null);

        mContainer.addView(mListView);

        mListView.setAdapter(adapter);

        return mContainer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A saved selection overrides the preference-based one from onCreate. A negative value,
        // meaning nothing was selected, is ignored.
        if (savedInstanceState != null && adapter != null) {
            int selectedGroup = savedInstanceState.getInt(CaptureGroupingDialog.ARG_SELECTED);
            if (selectedGroup >= 0) {
                adapter.setSelected(selectedGroup);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != adapter) {
            // May save -1, which onViewCreated then skips.
            outState.putInt(ARG_SELECTED, adapter.getSelected());
        }
    }

    /**
     * Left empty because the OK handling lives in the positive listener set in onCreate.
     */
    @Override
    public void onButtonClicked(int which, DialogInterface dialog) {


    }

}

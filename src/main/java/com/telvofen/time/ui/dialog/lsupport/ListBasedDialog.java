/*
 * Single-choice list dialog: a caller hands in an adapter through setAdapter before the view is
 * built, and getContentView places it in a divider-less ListView above OK and Cancel buttons. Each
 * row shows a caption with a radio button; tapping a row marks it selected, redraws the list and
 * posts a NAME_DISPLAY preference event with the row index on the default EventBus. The choice is
 * therefore announced at tap time, and onButtonClicked does nothing. The selected index is saved
 * and restored across recreation whenever an adapter is set.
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
import com.telvofen.time.ui.event.PreferenceEvent;

import org.greenrobot.eventbus.EventBus;

public class ListBasedDialog extends YesNoDialog {

    public static final String ARG_SELECTED = "selected";
    private ListView mListView;
    private BaseAdapter adapter;
    private LinearLayout mContainer;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPositiveCaption(TranslationService.getTranslation(Translations.BTN_OK_CAPTION));
        setNegativeCaption(TranslationService.getTranslation(Translations.BTN_CANCEL_CAPTION));
    }

    @Override
    public View getContentView() {

        mContainer = new LinearLayout(getActivity());
        mContainer.setOrientation(LinearLayout.VERTICAL);

        mListView = new ListView(getActivity());
        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        mContainer.addView(mListView);
        // This is the only place the list receives the adapter, so setAdapter must be called
        // before the view is built.
        if (adapter != null) {
            mListView.setAdapter(adapter);
        }

        return mContainer;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter field is not saved, so after recreation it must be set again for the
        // selection to be restored; getAdapter casts it, so it must be a PrefAdapter.
        if (savedInstanceState != null && adapter != null) {
            getAdapter().setSelected(savedInstanceState.getInt(ARG_SELECTED));
        }
    }

    /**
     * Nothing to do here, since the selection is already announced when a row is tapped.
     */
    @Override
    public void onButtonClicked(final int buttonId, final DialogInterface dialog) {

    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public PrefAdapter getAdapter() {
        return (PrefAdapter) adapter;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putInt(ARG_SELECTED, getAdapter().getSelected());
        }
    }

    public static class PrefAdapter extends BaseAdapter {

        private String[] data;
        /**
         * -1 means no row is selected, so no radio button is checked until a row is tapped or a
         * selection is restored.
         */
        private int selected = -1;
        private Context context;

        public PrefAdapter(Context context, String[] data) {
            this.data = data;
            this.context = context;
        }

        public void setSelected(final int selected) {
            this.selected = selected;
        }

        public int getSelected() {
            return selected;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(final int position) {
            return data[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated and its holder stored as the tag only when
            // none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_simple_listitem, parent, false);
                holder = new ViewHolder();
                holder.caption = (TextView) convertView.findViewById(R.id.textLabel);
                holder.rButton = (RadioButton) convertView.findViewById(R.id.radioButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String str = data[position];
            holder.caption.setText(str);
            // Set on every bind because a recycled row may carry another position's check state.
            holder.rButton.setChecked(position == selected);
            // The listener is replaced on each bind so it captures this row's position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // E.g. tapping row 2 sets selected to 2, and the redraw checks only that row's
                    // radio button.
                    selected = position;
                    notifyDataSetChanged();
                    EventBus.getDefault().post(new PreferenceEvent(PreferenceEvent.Type.NAME_DISPLAY, position));
                }
            });
            return convertView;
        }

        private static class ViewHolder {
            TextView caption;
            RadioButton rButton;
        }
    }
}

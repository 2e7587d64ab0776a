package com.telvofen.time.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.dialog.lsupport.LDialogFragment;
import com.telvofen.time.ui.dialog.lsupport.NewTempValidationDialog;
import com.telvofen.time.ui.event.SaveEntryDataEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * A fragment that allows a user to view all the groups of entry templates present
 * and add a new group.
 * 
 */
public class TemplateGroupsFragment extends BaseFragment {

	/** Key of the group names in the saved instance state. */
	private static final String KEY_GROUP_NAMES = "groupNames";
	/** 
	 * Key of the tag for the new group dialog (used to attach the dialog listener after
	 * rotation). 
	 */
	private static final String KEY_GROUP_DIALOG_TAG = "groupDialogTag";

	private ListView mGroupsLv;
	private TextView mNoGroupsTv;
	
	/** Listener for the new group name dialog submitting event. */
	private final LDialogFragment.DialogFormSubmitListener mNewGroupNameDialogListener = new 
			LDialogFragment.DialogFormSubmitAdapter() {

		@Override
		public void onSubmit(String groupName) {
			// Empty or null names are ignored silently, without the duplicate toast.
			if (!TextUtils.isEmpty(groupName)) {
				GroupsAdapter adapter = (GroupsAdapter)mGroupsLv.getAdapter();
				// The empty-state view is swapped only when a name was really added, so a rejected
				// duplicate leaves the screen as it was.
				if (adapter.addIfUnique(groupName)) {
					mNoGroupsTv.setVisibility(View.GONE);
					mGroupsLv.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private String mNewGroupDialogTag;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the unique names are saved, as a copy; order is lost here and restored by the
		// adapter's sort.
		outState.putStringArrayList(KEY_GROUP_NAMES, 
				new ArrayList<>(((GroupsAdapter)mGroupsLv.getAdapter()).mNames));
		outState.putString(KEY_GROUP_DIALOG_TAG, mNewGroupDialogTag);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected String getTitle() {
		return TranslationService.getTranslation(Translations.GROUP);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.template_groups, container, false);

		// The layout root may itself be the list, so findViewById is skipped in that case.
		mGroupsLv = v.getId() == R.id.groupsLv ? (ListView)v : (ListView)v.findViewById(R.id.groupsLv);

		List<String> groups;
		// After rotation the list is restored from the saved names rather than reloaded from the
		// service, so groups added in this session survive.
		if (savedInstanceState != null) {
			groups = savedInstanceState.getStringArrayList(KEY_GROUP_NAMES);
			String tag = savedInstanceState.getString(KEY_GROUP_DIALOG_TAG);
			// A dialog shown before rotation is recreated by the child fragment manager without
			// its listener, so the listener is reattached by tag.
			if (tag != null) {
				mNewGroupDialogTag = tag;
				NewTempValidationDialog d = (NewTempValidationDialog)getChildFragmentManager()
						.findFragmentByTag(tag);
				if (d != null) {
					d.setFormSubmitListener(mNewGroupNameDialogListener);
				}
			}
		} else {
			groups = ServiceManager.getEntryTemplateService().getTemplateGroups();
		}
		mGroupsLv.setAdapter(new GroupsAdapter(getActivity(), R.layout.template_group_item, 
				com.telvofen.time.R.id.name, groups));
		mGroupsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String groupName = (String)parent.getAdapter().getItem(position);
				setGroup(groupName);
			}
		});
		mNoGroupsTv = (TextView)v.findViewById(R.id.no_groups_tv);
		mNoGroupsTv.setText(TranslationService.getTranslation(Translations.NO_GROUPS));
		
		// Visibility is toggled only for an empty list; otherwise the layout defaults stand.
		if (mGroupsLv.getAdapter().getCount() == 0) {
			mGroupsLv.setVisibility(View.GONE);
			mNoGroupsTv.setVisibility(View.VISIBLE);
		}
		
		return v;
	}

	private void setGroup(String groupName) {
		// 11 identifies the group field of the entry being edited
		EventBus.getDefault().post(new SaveEntryDataEvent(11, groupName));
		// Posting before popping lets the editing screen receive the chosen group as this screen
		// closes.
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(com.telvofen.time.R.menu.menu_template_groups, menu);
		menu.findItem(com.telvofen.time.R.id.action_add).setTitle(TranslationService.getTranslation(
				Translations.MENU_ADD));
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == com.telvofen.time.R.id.action_add) {
			NewTempValidationDialog d = new NewTempValidationDialog();
			d.setTitle(TranslationService.getTranslation(Translations.GROUP));
			d.setFormSubmitListener(mNewGroupNameDialogListener);
			d.showAllowingStateLoss(getChildFragmentManager(), NewTempValidationDialog.TAG);
			// The tag is remembered so it can be saved and the dialog found again after rotation.
			mNewGroupDialogTag = NewTempValidationDialog.TAG;
		}

		return super.onOptionsItemSelected(item);
	}

	/** 
	 * Groups adapter, that filters out duplicated values. 
	 */
	private static class GroupsAdapter extends ArrayAdapter<String> {
		private final Set<String> mNames;	
		private final Set<String> mLowercaseNames;

		public GroupsAdapter(Context context, int resource, int textViewResourceId, 
				List<String> objects) {
			super(context, resource, textViewResourceId, objects);
			// The caller's list is sorted in place, so the list passed in is reordered too.
			sort(objects);
			mNames = new HashSet<>(objects);
			// The lowercase set is what makes duplicates case-insensitive: with "Tax" present,
			// "tax" is rejected.
			mLowercaseNames = convertToLowercase(mNames);
		}
		
		/**
		 * Sorts a list of names in ascending case-insensitive order.
		 * @param list the data.
		 */
		private static void sort(List<String> list) {
			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					// Uppercasing both sides gives case-insensitive order, e.g. "apple" sorts
					// before "Banana".
					return s1.toUpperCase().compareTo(s2.toUpperCase());
				}
			});
		}
		
		/**
		 * Creates a new set containing all the names from the provided set, but in lowercase.
		 * @param src the set of original names.
		 * @return a new set with all values converted to lowercase.
		 */
		private Set<String> convertToLowercase(Set<String> src) {
			Set<String> result = new HashSet<>(src.size());
			for(String s : src) {
				result.add(s.toLowerCase());
			}
			return result;
		}

		/**
		 * Adds one more item to the list. If the item is already present, nothing happens, 
		 * but a toast appears informing user that duplicates are not permitted.
		 * @param item the item to add.
		 * @return true if the item was added, false otherwise.
		 */
		public boolean addIfUnique(String item) {
			// A name is added only if no name differing just in case exists; a lowercase hit falls
			// through to the toast.
			if (mLowercaseNames.add(item.toLowerCase())) {
				if (mNames.add(item)) {
					// The adapter is rebuilt from the set so the shown list stays sorted and free
					// of duplicates.
					clear();
					List<String> sortedList = new ArrayList<>(mNames);
					sort(sortedList);
					addAll(sortedList);
					return true;
				}
			} 
			Toast.makeText(getContext(), TranslationService.getTranslation(
					Translations.DUPLICATE_GROUPS_NOT_ALLOWED), Toast.LENGTH_SHORT)
					.show();
			return false;
			
		}
	}
	
}

/*
 * Lists the locally edited entries that conflict with the server and opens the details screen for
 * the one the user taps. The loader restarts on every resume, so the list is current after
 * returning from a resolution. When loading finishes, the list fills the adapter and sets the
 * CONFLICTS navigation badge to the count. An empty result instead removes that menu item and
 * moves to the timesheet. The host activity is cast to MainActivity, so this fragment must live in
 * one.
 */
package com.telvofen.time.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.telvofen.time.R;
import com.telvofen.time.activity.MainActivity;
import com.telvofen.time.activity.SingleFragmentActivity;
import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.loader.ConflictedEntriesLoader;
import com.telvofen.time.loader.LoaderIDs;
import com.telvofen.time.service.ServiceManager;
import com.telvofen.time.ui.view.NavigationMenuItem;
import com.telvofen.time.ui.view.list.ConflictedEntriesListView;

import java.util.List;

public class ConflictsListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<Entry>> {
	public static final String TAG = ConflictsListFragment.class.getName();
	
	private ConflictedEntriesListView conflictedEntriesListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conflicted_entries, container, false);

		conflictedEntriesListView = (ConflictedEntriesListView) view.findViewById(R.id.conflicted_entries_lv);
		conflictedEntriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openConflictedEntry(position);
			}	
		});
		return view;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		
		// restartLoader, not initLoader, discards the previous result, so resolved conflicts drop
		// out of the list after coming back from the details screen.
		getLoaderManager().restartLoader(LoaderIDs.CONFLICTED_ENTRY_LOADER.ordinal(), null, this);
	}
	
	@Override
	protected boolean hasOptionMenu() {
		return false;
	}

	@Override
	public String getTitle() {
		return TranslationService.getTranslation(Translations.CONFLICT_DIALOG_CAPTION);
	}
	
	private void openConflictedEntry(int position) {
		Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
		
		// The adapter item is the local version of the entry.
		Entry entry = (Entry) conflictedEntriesListView.getAdapter().getItem(position);
		
		// The "fragment" extra names the class that SingleFragmentActivity should host.
		intent.putExtra("fragment", ConflictDetailsFragment.class);
		// The server-side copy is looked up by the local entry's id.
		intent.putExtra(ConflictDetailsFragment.ARG_SERVER_ENTRY, ServiceManager.getEntryService().getConflictedEntry(entry.getId()));
		intent.putExtra(ConflictDetailsFragment.ARG_LOCAL_ENTRY, entry);
		
		getActivity().startActivity(intent);
	}
	
	@Override
	public void onLoaderReset(Loader<List<Entry>> loader) {
	}

	@Override
	public Loader<List<Entry>> onCreateLoader(int id, Bundle args) {
		return new ConflictedEntriesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Entry>> loader, List<Entry> data) {
		// No conflicts remain, so the conflicts screen and its menu item are no longer needed.
		if (data.size() == 0) {

			// The navigation is posted to the current thread's looper, so it runs after this
			// loader callback has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					((MainActivity) getActivity()).onNavigationMenuItemSelected(NavigationMenuItem.TIMESHEET);
				}
			});		
	
			Toast.makeText(getActivity(), "No Conflicted Entries", Toast.LENGTH_SHORT).show();
			
			((MainActivity) getActivity()).getSlidingMenuView().removeSlidingMenuItem(NavigationMenuItem.CONFLICTS);

		} else {
			// For example, three conflicted entries set the menu badge to "3".
			NavigationMenuItem.CONFLICTS.setValue(String.valueOf(data.size()));
			((MainActivity) getActivity()).getSlidingMenuView().updateSlidingMenuItem(NavigationMenuItem.CONFLICTS);
		}
		
		// The adapter gets the list in both branches, including an empty one.
		conflictedEntriesListView.getAdapter().setData(data);

	}
}

/*
 * Lists the history rows of one package, sorted by a user preference. The host activity calls
 * setHistory with a package id. That method reloads the package, queries its history through the
 * content provider and puts a new cursor adapter on the list. The package is remembered, so
 * onResume can repeat the query later. Each new cursor is managed by the activity, and the one it
 * replaces is closed.
 */
package br.com.callanix.trackpack;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.ui.adapter.PackageHistoryCursorAdapter;
import br.com.callanix.trackpack.util.AnalyticsUtil;

public class HistoryListFragment extends ListFragment {
	private Pack mPack;
	private ContentResolver contentResolver;

	private ListView list;
	private SharedPreferences settings;
	/**
	 * The cursor behind the current adapter, kept so it can be closed when the next query replaces
	 * it.
	 */
	private Cursor mCursor;
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsUtil.fragmentStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsUtil.fragmentStop(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentResolver = getActivity().getContentResolver();
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_list, container, false);
		list = (ListView)view.findViewById(android.R.id.list);
		
		// A 20-pixel blank header gives the list top padding; passing false makes that header
		// impossible to select.
		ImageView spacer = new ImageView(getActivity());
		spacer.setMinimumHeight(20);
		list.addHeaderView(spacer,null,false);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// mPack is set only after an earlier successful setHistory call, so the first load always
		// comes from the host activity.
		if (mPack != null){
			setHistory(mPack.getId());
		}
	}
	
	public void setHistory(long idPackage){
		Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + idPackage);
		Cursor cPack = contentResolver.query(uri, null, null, null, null);
		// If the package row is gone, the list keeps whatever it showed before.
		if (!cPack.moveToFirst()){
			cPack.close();
		}else{
			mPack = new Pack(cPack);
			cPack.close();
			
			String order = settings.getString("HISTORY_ORDER", "DESC");
    		// The same direction is applied to all three keys; with the default this gives "date
    		// DESC, status DESC, _id DESC", and _id breaks ties between rows with equal date and
    		// status.
    		String sortOrder = "date " + order + ", status " + order + ", _id " + order;
			
			String selection = "package_id=" + mPack.getId();
			Cursor c = contentResolver.query(PackHistory.CONTENT_URI, null, selection, null, sortOrder);
			// Ties the cursor's lifecycle to the host activity; the one it replaces is released.
			getActivity().startManagingCursor(c);
			PackageHistoryCursorAdapter packHistoryListAdapter = new PackageHistoryCursorAdapter(getActivity(), c);
			// The new adapter is set before the old cursor is closed, so the list never points at
			// a closed cursor.
			list.setAdapter(packHistoryListAdapter);
			if (mCursor != null) {
				getActivity().stopManagingCursor(mCursor);
				mCursor.close();
			}
			mCursor = c;
		}
	}
}

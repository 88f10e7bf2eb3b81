/*
 * Lists the stored packages and offers per-row actions through a long-press context menu. onCreate
 * queries every package once to decide whether to open the Rate screen and whether to suggest a
 * donation. onResume queries again and swaps in a fresh PackageCursorAdapter. Tapping a row either
 * fills a HistoryListFragment in the same layout or opens History. Every context action re-reads
 * the single package by appending the row id to Pack.CONTENT_URI, then edits, copies, deletes,
 * refreshes, maps, shares or marks it delivered.
 */
package br.com.callanix.trackpack;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.model.PackHistory;
import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.service.TrackingUtil;
import br.com.callanix.trackpack.task.RefreshTask;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.ui.adapter.PackageCursorAdapter;
import br.com.callanix.trackpack.util.AdUtils;
import br.com.callanix.trackpack.util.AnalyticsUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The list is set in onCreateView, contentResolver in onCreate and mCursor in onResume, so these
 * lifecycle steps must run in that order before the handlers below use the fields.
 */
public class PackageListFragment extends ListFragment {

	private ListView list;
	private ContentResolver contentResolver;
	/**
	 * The cursor currently behind the list adapter, kept so the next onResume can stop managing
	 * and close it once a new one is in place.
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
		
		// Stored here because onResume reuses it, and onCreate always runs before onResume.
		contentResolver = getActivity().getContentResolver();
		Cursor c = contentResolver.query(Pack.CONTENT_URI, null, null, null, null);
		final FragmentActivity activity = getActivity();		
		// The activity manages this cursor, so it is not closed here.
		activity.startManagingCursor(c);
		
		// A null cursor or an empty table skips the scan. Otherwise the loop stops at the first
		// delivered package, so Rate is opened at most once per create.
		if (c != null && c.moveToFirst())
			do {
				Pack p = new Pack(c);
				if (p.isEntregue()) {
					Intent intent = new Intent(activity, Rate.class);
					startActivity(intent);
					break;
				}
			} while (c.moveToNext());
		
		
		// The prompt needs donations not turned off and ads shown. At 10 or more delivered
		// packages the counter is reset first, so the prompt does not come back on the next create
		// unless the count reaches 10 again.
		if (!TrackingUtil.noDonations(activity) && AdUtils.showAds(activity)) {
			int delivered = TrackingUtil.getDeliveredPackages(activity);
			if (delivered >= 10) {
				TrackingUtil.resetDeliveredPackages(activity);
				AnalyticsUtil.donationSuggested();
				startActivity(new Intent(activity, SuggestDonate.class));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                Bundle savedInstanceState) {
	    
	    View view = inflater.inflate(R.layout.package_list, container, false);
	   
	    // ListFragment looks up its list by android.R.id.list, so the custom layout must keep that
	    // id.
	    list = (ListView) view.findViewById(android.R.id.list);	  
	    // A 20-pixel, non-selectable header pads the top. Because it takes position 0, the
	    // handlers below work from the row id and not from the position.
	    ImageView spacer = new ImageView(this.getActivity());
	    spacer.setMinimumHeight(20);
	    list.addHeaderView(spacer, null, false);
	    
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Registered here, not in onCreateView, so the list already exists when the menu is
		// attached.
		registerForContextMenu(list);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A fresh cursor is queried on every resume so that edits, copies and deletions made in
		// other screens appear when returning; the one it replaces is released.
		Cursor c = contentResolver.query(Pack.CONTENT_URI, null, null, null, null);
		getActivity().startManagingCursor(c);
		// The new adapter is attached before the old cursor is closed, so the list never points at
		// a closed cursor during the swap.
		PackageCursorAdapter packListAdapter = new PackageCursorAdapter(getActivity(), c);
		list.setAdapter(packListAdapter);
		if (mCursor != null) {
			getActivity().stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = c;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
			// In a two-pane layout the history pane is updated in place; otherwise a separate
			// History screen is opened with the row id as History.ID_PACKAGE.
			HistoryListFragment fragment = (HistoryListFragment) getFragmentManager().findFragmentById(R.id.historyListFragment);
			
			// isInLayout is true only when the fragment was placed by the layout itself, which is
			// the two-pane case.
			if (fragment != null && fragment.isInLayout()) {
				fragment.setHistory(id);
			}
			else{
				Intent history = new Intent(getActivity().getApplicationContext(), History.class);
				history.putExtra(History.ID_PACKAGE, id);
				startActivity(history);
			}
	}
	


	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		
		// Only the package list builds a menu; other views get only what the superclass adds.
		switch (v.getId()) {
		case android.R.id.list:
			inflater.inflate(R.menu.list_context_menu, menu);
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// For a long-pressed row with id 7 this becomes CONTENT_URI + "/7", a single-package
			// query.
			Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + info.id);
			ContentResolver contentResolver = getActivity().getContentResolver();
			
			Cursor c = contentResolver.query(uri, null, null, null, null);
			
			// If the row is gone, the inflated menu keeps its default visibility.
			if (c.moveToFirst()) {
				Pack pack = new Pack(c);
				boolean mapAvailable = false;		
				// The history rows belonging to this package are selected by its id.
				Cursor cHist = contentResolver.query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null, null);
				if (cHist.moveToFirst())
					do {
						PackHistory hist = new PackHistory(cHist);
						// A location of null, empty or only spaces does not count. The first
						// non-blank one is enough to show Map, so the scan stops there.
						if (hist.getLocation() != null && !"".equals(hist.getLocation().trim())) {
							mapAvailable = true;
							break;
						}
					} while (cHist.moveToNext());
				cHist.close();
				
				menu.findItem(R.id.map).setVisible(mapAvailable);
				// A package already delivered has no use for the manual delivery action.
				if (pack.isEntregue())
					menu.findItem(R.id.markDelivered).setVisible(false);
				
			}
			c.close();
			break;
		}
	}

	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the database id of the long-pressed row, not its list position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + info.id);
		ContentResolver contentResolver = getActivity().getContentResolver();

		Pack mPack;
		Cursor c;
		Intent intent;
		
		switch(item.getItemId()) {

		case R.id.edit:
			// Edit hands the loaded Pack to the Package screen and briefly shows its label.
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				mPack = new Pack(c);

				intent = new Intent(getActivity(), Package.class);
				intent.putExtra(Package.EXTRA_PACKAGE, mPack);
				startActivity(intent);
				Toast.makeText(getActivity(), mPack.getLabel(), Toast.LENGTH_LONG).show();
			}

			c.close();

			return true;
		case R.id.copy:
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				mPack = new Pack(c);
				// Copy differs from edit only by calling reset on the loaded Pack before passing
				// it on.
				mPack.reset();

				intent = new Intent(getActivity(), Package.class);
				intent.putExtra(Package.EXTRA_PACKAGE, mPack);
				startActivity(intent);
				Toast.makeText(getActivity(), mPack.getLabel(), Toast.LENGTH_LONG).show();
			}
			c.close();
			return true;
		case R.id.delete: 
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				final Pack pack = new Pack(c);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							// The row is deleted only on Yes. Exactly one deleted row counts as
							// success; any other count shows the failure message.
							int count = contentResolver.delete(uri, null, null);
							if (count == 1) {
								Toast.makeText(getActivity(), R.string.deleted, Toast.LENGTH_LONG).show();
								
								HistoryListFragment fragment = (HistoryListFragment) getFragmentManager().findFragmentById(R.id.historyListFragment);
								// In two-pane mode the history pane's adapter is dropped so it no
								// longer shows the removed package.
								if (fragment != null && fragment.isInLayout())
									fragment.getListView().setAdapter(null);
							}
							else 
								Toast.makeText(getActivity(), R.string.fail, Toast.LENGTH_LONG).show();
							
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.confirmRemoval, pack.getLabel())).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
					.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
			}
			// The cursor can close at once, because the dialog listener relies on the captured uri
			// and not on the cursor.
			c.close();
			return true;
		case R.id.refresh:
			
			// p stays null when no row matches and is passed to RefreshTask as is.
			Pack p = null;
			
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				p = new Pack(c);
			}
			c.close();
			
			RefreshTask updater = new RefreshTask(getActivity());
			updater.execute(p);
			
			return true;
		case R.id.map:
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				mPack = new Pack(c);
				intent = new Intent(getActivity(), Map.class);
				intent.putExtra(Package.EXTRA_PACKAGE, mPack);
				startActivity(intent);
			}
			c.close();
			
			return true;
		case R.id.share:
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				Pack pack = new Pack(c);
				
				// The shared text always starts with the provider name and the tracking number.
				// The full history is appended only when SHARE_COMPLETE is on, which is the
				// default.
				String packageStatus = getString(R.string.trackingProvider) + ": " + TrackingProviderUI.valueOf(pack.getTrackingProvider()).getName();
				packageStatus += "\n" + getString(R.string.trackingNumber) + ": " + pack.getTrackingNumber();
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (prefs.getBoolean("SHARE_COMPLETE", true)) {					
					Cursor cHis = contentResolver.query(PackHistory.CONTENT_URI, null, "package_id=" + pack.getId(), null, null);
					if (cHis != null && cHis.moveToFirst()){
						//carrega padrões de formatação
						String dateFormatString = prefs.getString("DATE_FORMAT", "dd/MM/yyyy");			
						String hourFormatString = prefs.getString("HOUR_FORMAT", "HH:mm:ss");
						// Seconds are always added: "HH:mm" becomes "HH:mm:ss". With HOUR_MARK it
						// becomes "HH:mm:ss a", and Locale.US keeps the AM/PM marker in English.
						if (!hourFormatString.endsWith(":ss"))
							hourFormatString += ":ss";
						if (prefs.getBoolean("HOUR_MARK", false))
							hourFormatString += " a";
						DateFormat df = new SimpleDateFormat(dateFormatString + " " + hourFormatString, Locale.US);
						
						//espaçamento
						packageStatus += "\n\n" + getString(R.string.date) + " - " + getString(R.string.location) + " - " + getString(R.string.description) + " - " + getString(R.string.trackingProvider);
						
						do {
							PackHistory packHistory = new PackHistory(cHis);
							
							// A null location drops its " - " segment and a null date prints as
							// empty, so each line reads date - location - description - provider.
							String location = (packHistory.getLocation() != null)? " - " + packHistory.getLocation() : "";
							Date date = packHistory.getDate();							
							TrackingProviderUI provider = TrackingProviderUI.valueOf(packHistory.getTrackingProvider());
							
							packageStatus += "\n" + 
								(date == null ? "" : df.format(date)) +
								location + " - " + packHistory.getDescription()	+ 
								" - " + provider.getName();

						} while (cHis.moveToNext());
					}
					if (cHis != null) {
						cHis.close();
					}
				}
							
				// The text is sent as plain text through a chooser, with the package label in the
				// subject.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shareSubject, pack.getLabel()));
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, packageStatus);
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
				
			}
			
			c.close();
			return true;
		case R.id.markDelivered:
			
			c = contentResolver.query(uri, null, null, null, null);
			if (c.moveToFirst()) {
				final Pack pack = new Pack(c);

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
						case DialogInterface.BUTTON_POSITIVE:

							// The same timestamp goes into both the package status and the new
							// history row, so the two records match.
							Date now = new Date();								
							pack.setLastStatusDate(now);
							pack.setStatus(Status.EntregueManual);
							pack.setStatusLocation(null);
							String delivered = getString(R.string.delivered);
							pack.setStatusDescription(delivered);
							// The package row is updated to the manual delivered status first.
							// Then a matching history entry with the same date, description,
							// status and provider is inserted.
							contentResolver.update(uri, pack.getContentValues(), null, null);

							PackHistory pHistory = new PackHistory(pack.getId());
							pHistory.setDate(now);	
							pHistory.setDescription(delivered);
							pHistory.setLocation(null);
							pHistory.setStatus(Status.EntregueManual);
							pHistory.setTrackingProvider(pack.getTrackingProvider());							
							contentResolver.insert(PackHistory.CONTENT_URI, pHistory.getContentValues());
							
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							//No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.confirmDelivery, pack.getLabel())).setPositiveButton(getString(android.R.string.yes), dialogClickListener)
				.setNegativeButton(getString(android.R.string.no), dialogClickListener).show();
			}
			c.close();
			return true;
		default:
			// Menu ids not handled above fall back to the superclass.
			return super.onContextItemSelected(item);

		}
		
	}

	
}

/*
 * Shows a form for adding or editing a tracked package: a carrier spinner, a tracking number, a
 * description and an optional field specific to the carrier. Each step rebuilds the carrier list
 * with filterProviders. onStart, the selection listener, validate and okClicked therefore share
 * spinner positions by index and rely on every call giving the same order. On OK the form is
 * checked, copied into mPack and stored through the content resolver by update or insert. A
 * background refresh then runs behind a progress dialog before this dialog closes. mPack is the
 * shared state: set by the constructor, setPack or restored state, read by onStart to prefill the
 * form, and created on save when null.
 */
package br.com.callanix.trackpack.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.callanix.trackpack.R;
import br.com.callanix.trackpack.model.Pack;
import br.com.callanix.trackpack.service.TrackingUtil;
import br.com.callanix.trackpack.tracking.TrackingProviderUI;
import br.com.callanix.trackpack.tracking.UIControl;
import br.com.callanix.trackpack.ui.adapter.ImageSpinnerAdapter;
import br.com.callanix.trackpack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog usado para adicionar encomendas.
 * 
 */
public class PackageDialog extends Dialog {

	/**
	 * Request code for startActivityForResult when the barcode scanner is launched; the host
	 * Activity receives the scan result under this code, and setTrackingNumber can put the scanned
	 * value into the form.
	 */
	public static final int BARCODE_SCANNER = 0;

	/**
	 * Package being edited, or null for a new one; replaced by setPack and by restored state, and
	 * created in okClicked when still null.
	 */
	private Pack mPack;

	private final Context context;
	private final ContentResolver contentResolver;

	private final Spinner mComboTracking;
	private final EditText mTrackingNumber;
	private final EditText mDescription;
	private final FrameLayout mExtraInfo;
	private final ImageButton mBarcodeButton;

	/**
	 * Inflates the layout and wires the listeners; the spinner gets its adapter only later, in
	 * onStart.
	 */
	public PackageDialog(Context context, final Pack pack) {
		super(context);
		this.mPack = pack;
		setContentView(R.layout.form_package);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setTitle(R.string.pack);

		this.context = context;
		contentResolver = context.getContentResolver();

		mDescription = (EditText) findViewById(R.id.description);
		mExtraInfo = (FrameLayout) findViewById(R.id.extraInfoFieldLayout);

		mComboTracking = (Spinner) findViewById(R.id.combo_tracking);
		mComboTracking
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(final AdapterView<?> parent,
							final View view, final int position, final long id) {

						// position indexes this freshly filtered list, so it must match the order
						// used to build the adapter; if an unsupported carrier of a saved pack was
						// put first, position 0 is that carrier.
						final List<TrackingProviderUI> providers = filterProviders(mPack);

						// Seleciona provedor.
						final TrackingProviderUI provider = providers
								.get(position);

						// Oculta ou exibe campo extra.
						final boolean hasExtra = provider.hasExtra();

						final View eiv = findViewById(R.id.extraInfo);
						eiv.setVisibility(hasExtra ? View.VISIBLE : View.GONE);

						if (hasExtra) {
							TextView tv = (TextView) eiv
									.findViewById(R.id.extraInfoLabel);
							tv.setText(context.getString(provider
									.getExtraLabel()));

							// Clears the previous carrier's field first, so switching carriers
							// does not stack fields; inflating with attachToRoot false and then
							// addView keeps exactly one child.
							mExtraInfo.removeAllViews();
							View field = getLayoutInflater().inflate(
									provider.getExtraLayout(), mExtraInfo,
									false);
							mExtraInfo.addView(field);

							UIControl uicontrol = provider.getUIControl();
							uicontrol.initView(field);

							// Prefills with the stored extra info whenever a pack is loaded,
							// whatever carrier is now selected.
							if (mPack != null) {
								provider.getUIControl().fillView(field,
										mPack.getExtraInfo());
							}
						}

						// Exibe rótulo de código de rastreio.
						final Integer trackingNumberLabel = provider
								.getTrackingNumberLabel();

						final TextView tv = (TextView) PackageDialog.this
								.findViewById(R.id.trackingNumberLabel);
						tv.setText(context.getString(trackingNumberLabel));

					}

					@Override
					public void onNothingSelected(final AdapterView<?> parent) {
						// do nothing
					}
				});

		mTrackingNumber = (EditText) findViewById(R.id.trackingNumber);
		mBarcodeButton = (ImageButton) findViewById(R.id.barcode);
		mBarcodeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View view) {
				final Intent intent = new Intent(
						"com.google.zxing.client.android.SCAN");
				intent.setPackage("com.google.zxing.client.android");

				final PackageManager pm = context.getPackageManager();
				final List<ResolveInfo> list = pm.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);

				// The scanner is launched only when some activity resolves the intent; otherwise
				// the user is offered its store page. The cast needs the dialog to be built with
				// an Activity context.
				if (list != null && list.size() > 0) {
					((Activity) context).startActivityForResult(intent,
							BARCODE_SCANNER);
				} else {

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							// The negative button needs no action, since the alert closes itself.
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent goToMarket = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.zxing.client.android"));
								context.startActivity(goToMarket);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								break;
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setTitle("Barcode Scanner");
					builder.setMessage(context
							.getString(R.string.barcodescannerInstall));
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(
							context.getString(android.R.string.yes),
							dialogClickListener);
					builder.setNegativeButton(
							context.getString(android.R.string.no),
							dialogClickListener);
					builder.show();
				}

			}
		});

		Button okButton = (Button) findViewById(R.id.OkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				okClicked();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				cancelClicked();
			}
		});
	}

	/**
	 * Obtém a mensagem de campo obrigatório a partir do identificador do campo.
	 * 
	 * @param field
	 *            campo
	 * @return mensagem
	 */
	private String getRequiredFieldMessage(final int field) {
		// Resolves the label resource first, then formats it into the requiredField template.
		final String label = context.getString(field);
		return context.getString(R.string.requiredField, label);
	}

	/**
	 * Valida formulário.
	 * 
	 * @return verdadeiro se os campos estão corretos, falso em caso contrário
	 */
	private boolean validate() {
		String erro = null;

		final int index = mComboTracking.getSelectedItemPosition();

		final List<TrackingProviderUI> providers = filterProviders(mPack);

		// A position outside the list, such as -1 when nothing is selected, gives null instead of
		// throwing.
		final TrackingProviderUI provider = index >= 0 && index < providers.size()
				? providers.get(index) : null;

		if (mComboTracking.getSelectedItem() == null) {
			erro = getRequiredFieldMessage(R.string.trackingProvider);
		}

		// Later checks overwrite erro, so only one message shows. A missing number replaces the
		// missing-provider message, and description and extra are checked only when a number is
		// present.
		if (mTrackingNumber.getText().length() == 0) {
			erro = getRequiredFieldMessage(R.string.trackingNumber);
		} else if (mDescription.getText().length() == 0) {
			erro = getRequiredFieldMessage(R.string.description);
		} else {
			final View view = mExtraInfo.findViewById(R.id.extraInfoField);

			// The extra is required only when the carrier has one and marks it required; emptiness
			// is judged by StringUtils.isEmpty.
			if (provider != null && provider.hasExtra()) {
				final String extra = provider.getUIControl().getExtra(view);
				if (StringUtils.isEmpty(extra) && provider.hasExtra()
						&& provider.isExtraRequired()) {

					erro = getRequiredFieldMessage(provider.getExtraLabel());
				}
			}
		}

		if (erro != null) {
			Toast.makeText(context, erro, Toast.LENGTH_SHORT).show();
		}

		return erro == null;
	}

	/**
	 * Evento de clique no botão Ok.
	 */
	private void okClicked() {
		if (validate()) {

			final List<TrackingProviderUI> providers = filterProviders(mPack);

			// Uses the same position and list as validate did just before.
			final TrackingProviderUI trackingProvider = providers.get(mComboTracking.getSelectedItemPosition());

			if (mPack == null) {
				mPack = new Pack();
			}

			// Stored as the enum constant name, which filterProviders and onStart turn back into a
			// constant with valueOf.
			mPack.setTrackingProvider(trackingProvider.name());
			mPack.setTrackingNumber(mTrackingNumber.getText().toString());
			mPack.setLabel(mDescription.getText().toString());

			if (trackingProvider.hasExtra()) {
				final View view = mExtraInfo.findViewById(R.id.extraInfoField);
				final String extra = trackingProvider.getUIControl().getExtra(view);
				mPack.setExtraInfo(extra);
			} else {
				mPack.setExtraInfo(null);
			}

			// An id means the row already exists, so the id is appended to the content URI for an
			// update. Otherwise the new id is taken from the last segment of the inserted URI, so
			// a second save updates instead of inserting again.
			if (mPack.getId() != null) {
				final Uri uri = Uri.parse(Pack.CONTENT_URI + "/" + mPack.getId());
				contentResolver.update(uri, mPack.getContentValues(), null,
						null);
			} else {
				final Uri uri = contentResolver.insert(Pack.CONTENT_URI, mPack.getContentValues());
				mPack.setId(uri.getLastPathSegment());
			}

			// The refresh runs off the main thread, and the dialog is dismissed only in
			// onPostExecute, after the refresh ends.
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				private ProgressDialog progressUpdate;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressUpdate = new ProgressDialog(context);
					progressUpdate.setMessage(context.getString(R.string.updatingPackage,
							mPack.getLabel()));
					progressUpdate.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					TrackingUtil.refresh(mPack, getContext());
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					progressUpdate.dismiss();
					PackageDialog.this.dismiss();
				}

			};

			task.execute();
		}
	}

	/**
	 * Evento do botão Cancelar.
	 */
	private void cancelClicked() {
		cancel();
	}

	/**
	 * Retorna os provedores de serviço habilitados.
	 * 
	 * @return provedores
	 */
	private List<TrackingProviderUI> filterProviders(Pack pack) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Each carrier's own preference defaults to the inverse of this flag. With the flag false,
		// a carrier with no stored key is listed; with it true, that carrier stays hidden until
		// its key is set true.
		final Boolean disableNewCarriers = prefs.getBoolean(
				"DISABLE_NEW_CARRIERS", false);

		final TrackingProviderUI[] providers = TrackingProviderUI.values();

		List<TrackingProviderUI> filteredProviders = new ArrayList<TrackingProviderUI>(
				providers.length);

		for (TrackingProviderUI provider : providers) {
			if (provider.isEnabled()
					&& (prefs.getBoolean(provider.name(), !disableNewCarriers))) {

				filteredProviders.add(provider);
			}
		}

		// Inclui serviço de encomenda, não suportado.
		if (pack != null) {
			// For an existing pack, its carrier goes to the front when filtering dropped it, so
			// the pack can still be shown and saved with it; valueOf throws if the stored name is
			// not a constant.
			TrackingProviderUI provider = TrackingProviderUI.valueOf(pack
					.getTrackingProvider());
			if (!filteredProviders.contains(provider)) {
				filteredProviders.add(0, provider);
			}
		}
		return filteredProviders;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Adapter rows are built from this same list, so a row index equals a list index.
		final List<TrackingProviderUI> filteredProviders = filterProviders(mPack);
		// Prepara combo de provedores de serviço.
		final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		for (TrackingProviderUI provider : filteredProviders) {
			final Map<String, Object> map = new HashMap<String, Object>();
			map.put("Name", provider.getName());
			map.put("Icon", provider.getIcon());
			list.add(map);
		}

		final ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(context,
				list, "Icon", "Name", false);
		mComboTracking.setAdapter(adapter);

		mComboTracking.setEnabled(true);
		mTrackingNumber.setEnabled(true);
		mExtraInfo.setEnabled(true);

		if (mPack != null) {
			TrackingProviderUI provider = TrackingProviderUI.valueOf(mPack
					.getTrackingProvider());
			// indexOf finds the carrier because filterProviders adds the pack's carrier when it is
			// missing.
			int index = filteredProviders.indexOf(provider);
			mComboTracking.setSelection(index);
			mTrackingNumber.setText(mPack.getTrackingNumber());

			if (provider.hasExtra()) {
				// Builds and fills the extra field directly here as well as through the selection
				// listener.
				FrameLayout frame = (FrameLayout) findViewById(R.id.extraInfo)
						.findViewById(R.id.extraInfoFieldLayout);
				frame.removeAllViews();
				View extraView = getLayoutInflater().inflate(
						provider.getExtraLayout(), frame, false);
				frame.addView(extraView);
				UIControl uiControl = provider.getUIControl();
				uiControl.initView(extraView);
				uiControl.fillView(extraView, mPack.getExtraInfo());

			}

			mDescription.setText(mPack.getLabel());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Resets the visible fields so a reused dialog starts blank; mPack is not cleared here, so
		// setPack decides what the next onStart loads.
		mComboTracking.setSelection(0);
		mTrackingNumber.setText("");
		mExtraInfo.removeAllViews();
		mDescription.setText("");
	}

	public void setPack(Pack pack) {
		this.mPack = pack;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Always call the superclass so it can restore the view hierarchy
		mPack = (Pack) savedInstanceState.getSerializable("mPack");
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		// Stored under the key read back in onRestoreInstanceState; putSerializable requires Pack
		// to be Serializable.
		b.putSerializable("mPack", mPack);
		return b;
	}

	public void setTrackingNumber(String trackingNumber) {
		// Replaces the tracking number text, for example with a scanned code.
		this.mTrackingNumber.setText(trackingNumber);		
	}

}

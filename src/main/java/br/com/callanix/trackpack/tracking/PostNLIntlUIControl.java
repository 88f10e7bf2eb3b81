/*
 * Drives a Spinner that lets the user pick a destination country, and turns that choice into a
 * short code string and back again. initView must run first: it binds an adapter over the shared
 * ALL_COUNTRIES table and installs a selection listener. After that, getExtra reads the key of the
 * selected entry. fillView takes a previously stored key and moves the selection to the matching
 * entry, falling back to the first entry when none matches. Each entry is a KeyValuePair whose
 * value is what the spinner shows and whose key is what gets stored.
 */
package br.com.callanix.trackpack.tracking;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;

/**
 * Implements the UIControl contract on top of a Spinner; every method casts its View argument to
 * Spinner, so passing any other kind of view throws ClassCastException.
 */
public class PostNLIntlUIControl implements UIControl {
	
	/**
	 * Couples a stored code (key) with a display label (value); instances are fed to an
	 * ArrayAdapter, which renders each one through toString, so the label is what the user sees.
	 */
	static class KeyValuePair implements Serializable {
		
		/**
		 * Fixed serialization version, so serialized pairs stay readable while the class shape
		 * stays compatible.
		 */
		private static final long serialVersionUID = -7814425114989131343L;
		
		/**
		 * Short code returned by getExtra and matched by fillView; it alone decides equality and
		 * hash code.
		 */
		private String key;
		/**
		 * Human-readable label shown in the spinner; equals and hashCode ignore it.
		 */
		private String value;
		
		/**
		 * Either field may be null; equals and hashCode treat a null key as an ordinary value.
		 */
		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		@Override  
		public String toString(){
			return value;
		}

		/**
		 * Hashes only the key, consistent with equals: a null key gives 31 * 1 + 0 = 31, and any
		 * other key gives 31 + key.hashCode().
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		/**
		 * Two pairs are equal when their keys are equal or both null, whatever their labels, so
		 * ("DE", "Germany") equals ("DE", "Deutschland").
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Uses an exact class comparison rather than instanceof, so an instance of a subclass
			// never equals a plain pair.
			if (getClass() != obj.getClass())
				return false;
			KeyValuePair other = (KeyValuePair) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}
		
	}

	/**
	 * Static table shared by every instance and used directly as the adapter's data, so an array
	 * index is the same as a spinner position; onItemSelected and fillView both rely on that.
	 * Index 0 holds BE, which fillView selects when no key matches. Keys appear once each, and
	 * reordering or removing entries changes which entry a given position refers to.
	 */
	private static KeyValuePair[] ALL_COUNTRIES = {new KeyValuePair("BE", "Belgium"), new KeyValuePair("FR", "France"), new KeyValuePair("DE", "Germany"), new KeyValuePair("IT", "Italy"), new KeyValuePair("GB", "United Kingdom"), new KeyValuePair("ES", "Spain"),
			new KeyValuePair("AF", "Afghanistan"), new KeyValuePair("AX", "\u00c5land Islands"), new KeyValuePair("AL", "Albania"), new KeyValuePair("DZ", "Algeria"), new KeyValuePair("AS", "American Samoa"),
			new KeyValuePair("AD", "Andorra"), new KeyValuePair("AO", "Angola"), new KeyValuePair("AI", "Anguilla"), new KeyValuePair("AQ", "Antarctica"), new KeyValuePair("AG", "Antigua and Barbuda"),
			new KeyValuePair("AR", "Argentina"), new KeyValuePair("AM", "Armenia"), new KeyValuePair("AW", "Aruba"), new KeyValuePair("AU", "Australia"), new KeyValuePair("AT", "Austria"),
			new KeyValuePair("AZ", "Azerbaijan"), new KeyValuePair("BS", "Bahamas"), new KeyValuePair("BH", "Bahrain"), new KeyValuePair("BD", "Bangladesh"), new KeyValuePair("BB", "Barbados"),
			new KeyValuePair("BY", "Belarus"), new KeyValuePair("BZ", "Belize"), new KeyValuePair("BJ", "Benin"), new KeyValuePair("BM", "Bermuda"), new KeyValuePair("BT", "Bhutan"),
			new KeyValuePair("BO", "Bolivia"), new KeyValuePair("BA", "Bosnia and Herzegovina"), new KeyValuePair("BW", "Botswana"), new KeyValuePair("BV", "Bouvet Island"), new KeyValuePair("BR", "Brazil"),
			new KeyValuePair("IO", "British Indian Ocean Territory"), new KeyValuePair("VG", "British Virgin Islands"), new KeyValuePair("BN", "Brunei"), new KeyValuePair("BG", "Bulgaria"), new KeyValuePair("BF", "Burkina Faso"),
			new KeyValuePair("BI", "Burundi"), new KeyValuePair("KH", "Cambodia"), new KeyValuePair("CM", "Cameroon"), new KeyValuePair("CA", "Canada"), new KeyValuePair("CV", "Cape Verde"),
			new KeyValuePair("KY", "Cayman Islands"), new KeyValuePair("CF", "Central African Republic"), new KeyValuePair("TD", "Chad"), new KeyValuePair("CL", "Chile"), new KeyValuePair("CN", "China"),
			new KeyValuePair("CX", "Christmas Island"), new KeyValuePair("CC", "Cocos (Keeling) Islands"), new KeyValuePair("CO", "Colombia"), new KeyValuePair("KM", "Comoros"), new KeyValuePair("CG", "Congo (Brazzaville)"),
			new KeyValuePair("CD", "Congo (Kinshasa)"), new KeyValuePair("CK", "Cook Islands"), new KeyValuePair("CR", "Costa Rica"), new KeyValuePair("HR", "Croatia"), new KeyValuePair("CU", "Cuba"),
			new KeyValuePair("CY", "Cyprus"), new KeyValuePair("CZ", "Czech Republic"), new KeyValuePair("DK", "Denmark"), new KeyValuePair("DJ", "Djibouti"), new KeyValuePair("DM", "Dominica"),
			new KeyValuePair("DO", "Dominican Republic"), new KeyValuePair("TL", "East Timor"), new KeyValuePair("EC", "Ecuador"), new KeyValuePair("EG", "Egypt"), new KeyValuePair("SV", "El Salvador"),
			new KeyValuePair("GQ", "Equatorial Guinea"), new KeyValuePair("ER", "Eritrea"), new KeyValuePair("EE", "Estonia"), new KeyValuePair("ET", "Ethiopia"), new KeyValuePair("FK", "Falkland Islands"),
			new KeyValuePair("FO", "Faroe Islands"), new KeyValuePair("FJ", "Fiji"), new KeyValuePair("FI", "Finland"), new KeyValuePair("GF", "French Guiana"), new KeyValuePair("PF", "French Polynesia"),
			new KeyValuePair("TF", "French Southern and Antarctic Lands"), new KeyValuePair("GA", "Gabon"), new KeyValuePair("GM", "Gambia"), new KeyValuePair("GE", "Georgia"), new KeyValuePair("GH", "Ghana"),
			new KeyValuePair("GI", "Gibraltar"), new KeyValuePair("GR", "Greece"), new KeyValuePair("GL", "Greenland"), new KeyValuePair("GD", "Grenada"), new KeyValuePair("GP", "Guadeloupe"),
			new KeyValuePair("GU", "Guam"), new KeyValuePair("GT", "Guatemala"), new KeyValuePair("GG", "Guernsey"), new KeyValuePair("GN", "Guinea"), new KeyValuePair("GW", "Guinea Bissau"),
			new KeyValuePair("GY", "Guyana"), new KeyValuePair("HT", "Haiti"), new KeyValuePair("HM", "Heard and McDonald Islands"), new KeyValuePair("HN", "Honduras"), new KeyValuePair("HK", "Hong Kong"),
			new KeyValuePair("HU", "Hungary"), new KeyValuePair("IS", "Iceland"), new KeyValuePair("IN", "India"), new KeyValuePair("ID", "Indonesia"), new KeyValuePair("IR", "Iran"),
			new KeyValuePair("IQ", "Iraq"), new KeyValuePair("IE", "Ireland"), new KeyValuePair("IM", "Isle of Man"), new KeyValuePair("IL", "Israel"), new KeyValuePair("CI", "Ivory Coast"),
			new KeyValuePair("JM", "Jamaica"), new KeyValuePair("JP", "Japan"), new KeyValuePair("JE", "Jersey"), new KeyValuePair("JO", "Jordan"), new KeyValuePair("KZ", "Kazakhstan"),
			new KeyValuePair("KE", "Kenya"), new KeyValuePair("KI", "Kiribati"), new KeyValuePair("KW", "Kuwait"), new KeyValuePair("KG", "Kyrgyzstan"), new KeyValuePair("LA", "Laos"),
			new KeyValuePair("LV", "Latvia"), new KeyValuePair("LB", "Lebanon"), new KeyValuePair("LS", "Lesotho"), new KeyValuePair("LR", "Liberia"), new KeyValuePair("LY", "Libya"),
			new KeyValuePair("LI", "Liechtenstein"), new KeyValuePair("LT", "Lithuania"), new KeyValuePair("LU", "Luxembourg"), new KeyValuePair("MO", "Macau"), new KeyValuePair("MK", "Macedonia"),
			new KeyValuePair("MG", "Madagascar"), new KeyValuePair("MW", "Malawi"), new KeyValuePair("MY", "Malaysia"), new KeyValuePair("MV", "Maldives"), new KeyValuePair("ML", "Mali"),
			new KeyValuePair("MT", "Malta"), new KeyValuePair("MH", "Marshall Islands"), new KeyValuePair("MQ", "Martinique"), new KeyValuePair("MR", "Mauritania"), new KeyValuePair("MU", "Mauritius"),
			new KeyValuePair("YT", "Mayotte"), new KeyValuePair("MX", "Mexico"), new KeyValuePair("FM", "Micronesia"), new KeyValuePair("MD", "Moldova"), new KeyValuePair("MC", "Monaco"),
			new KeyValuePair("MN", "Mongolia"), new KeyValuePair("ME", "Montenegro"), new KeyValuePair("MS", "Montserrat"), new KeyValuePair("MA", "Morocco"), new KeyValuePair("MZ", "Mozambique"),
			new KeyValuePair("MM", "Myanmar"), new KeyValuePair("NA", "Namibia"), new KeyValuePair("NR", "Nauru"), new KeyValuePair("NP", "Nepal"), new KeyValuePair("AN", "Netherlands Antilles"),
			new KeyValuePair("NC", "New Caledonia"), new KeyValuePair("NZ", "New Zealand"), new KeyValuePair("NI", "Nicaragua"), new KeyValuePair("NE", "Niger"), new KeyValuePair("NG", "Nigeria"),
			new KeyValuePair("NU", "Niue"), new KeyValuePair("NF", "Norfolk Island"), new KeyValuePair("KP", "North Korea"), new KeyValuePair("MP", "Northern Mariana Islands"), new KeyValuePair("NO", "Norway"),
			new KeyValuePair("OM", "Oman"), new KeyValuePair("PK", "Pakistan"), new KeyValuePair("PW", "Palau"), new KeyValuePair("PS", "Palestinian Authority"), new KeyValuePair("PA", "Panama"),
			new KeyValuePair("PG", "Papua New Guinea"), new KeyValuePair("PY", "Paraguay"), new KeyValuePair("PE", "Peru"), new KeyValuePair("PH", "Philippines"), new KeyValuePair("PN", "Pitcairn Islands"),
			new KeyValuePair("PL", "Poland"), new KeyValuePair("PT", "Portugal"), new KeyValuePair("PR", "Puerto Rico"), new KeyValuePair("QA", "Qatar"), new KeyValuePair("RE", "Reunion"),
			new KeyValuePair("RO", "Romania"), new KeyValuePair("RU", "Russia"), new KeyValuePair("RW", "Rwanda"), new KeyValuePair("SH", "Saint Helena"), new KeyValuePair("KN", "Saint Kitts and Nevis"),
			new KeyValuePair("LC", "Saint Lucia"), new KeyValuePair("PM", "Saint Pierre and Miquelon"), new KeyValuePair("VC", "Saint Vincent and the Grenadines"), new KeyValuePair("WS", "Samoa"), new KeyValuePair("SM", "San Marino"),
			new KeyValuePair("ST", "S\u00e3o Tom\u00e9 and Pr\u00edncipe"), new KeyValuePair("SA", "Saudi Arabia"), new KeyValuePair("SN", "Senegal"), new KeyValuePair("RS", "Serbia"), new KeyValuePair("SC", "Seychelles"),
			new KeyValuePair("SL", "Sierra Leone"), new KeyValuePair("SG", "Singapore"), new KeyValuePair("SK", "Slovakia"), new KeyValuePair("SI", "Slovenia"), new KeyValuePair("SB", "Solomon Islands"),
			new KeyValuePair("SO", "Somalia"), new KeyValuePair("ZA", "South Africa"), new KeyValuePair("GS", "South Georgia and the South Sandwich Islands"), new KeyValuePair("KR", "South Korea"), new KeyValuePair("LK", "Sri Lanka"),
			new KeyValuePair("SD", "Sudan"), new KeyValuePair("SR", "Surinam"), new KeyValuePair("SJ", "Svalbard and Jan Mayen"), new KeyValuePair("SZ", "Swaziland"), new KeyValuePair("SE", "Sweden"),
			new KeyValuePair("CH", "Switzerland"), new KeyValuePair("SY", "Syria"), new KeyValuePair("TW", "Taiwan"), new KeyValuePair("TJ", "Tajikistan"), new KeyValuePair("TZ", "Tanzania"),
			new KeyValuePair("TH", "Thailand"), new KeyValuePair("TG", "Togo"), new KeyValuePair("TK", "Tokelau"), new KeyValuePair("TO", "Tonga"), new KeyValuePair("TT", "Trinidad and Tobago"),
			new KeyValuePair("TN", "Tunisia"), new KeyValuePair("TR", "Turkey"), new KeyValuePair("TM", "Turkmenistan"), new KeyValuePair("TC", "Turks and Caicos Islands"), new KeyValuePair("TV", "Tuvalu"),
			new KeyValuePair("UG", "Uganda"), new KeyValuePair("UA", "Ukraine"), new KeyValuePair("AE", "United Arab Emirates"), new KeyValuePair("US", "United States"), new KeyValuePair("UM", "United States Minor Outlying Islands"),
			new KeyValuePair("UY", "Uruguay"), new KeyValuePair("VI", "US Virgin Islands"), new KeyValuePair("UZ", "Uzbekistan"), new KeyValuePair("VU", "Vanuatu"), new KeyValuePair("VA", "Vatican City"),
			new KeyValuePair("VE", "Venezuela"), new KeyValuePair("VN", "Vietnam"), new KeyValuePair("WF", "Wallis and Futuna"), new KeyValuePair("EH", "Western Sahara"), new KeyValuePair("YE", "Yemen"),
			new KeyValuePair("ZM", "Zambia"), new KeyValuePair("ZW", "Zimbabwe") };

	/**
	 * Returns the code of the current selection, for example "FR" when France is selected. The
	 * cast to KeyValuePair holds because initView installed an adapter over ALL_COUNTRIES, so this
	 * must be called after initView.
	 */
	@Override
	public String getExtra(View view) {
		Spinner s = (Spinner) view;
		KeyValuePair data = (KeyValuePair) s.getSelectedItem();
		return data.key;
	}

	/**
	 * Restores a selection from a stored code with a linear scan; position counts the entries
	 * before the first key equal to extraInfo.
	 */
	@Override
	public void fillView(View view, String extraInfo) {
		Spinner s = (Spinner) view;
		int position = 0;
		for(KeyValuePair pair: ALL_COUNTRIES) {
			// The call is made on pair.key, so a null extraInfo never matches and never throws;
			// the scan just runs to the end.
			if(pair.key.equals(extraInfo)) {
				break;
			}
			position++;
		}
		// If nothing matched, the loop ran to completion and left position equal to
		// ALL_COUNTRIES.length, so this test fails and entry 0 is chosen. For "DE" the loop stops
		// with position 2 and Germany is selected.
		if(position <= ALL_COUNTRIES.length-1) {
			s.setSelection(position);			
		} else {
			s.setSelection(0);
		}
	}

	/**
	 * Must run before getExtra and fillView: it gives the spinner its adapter, the row and
	 * dropdown layouts, and the selection listener.
	 */
	@Override
	public void initView(View extraView) {
		Spinner s = (Spinner) extraView;
		// The adapter wraps the same array used for index lookups, so adapter positions and
		// ALL_COUNTRIES indices line up one to one.
		ArrayAdapter<KeyValuePair> adapter = new ArrayAdapter<KeyValuePair>(s.getContext(), android.R.layout.simple_spinner_item, ALL_COUNTRIES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		
		// On every selection change, the listener writes the chosen label into the row view that
		// the spinner shows as selected.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Indexes the static table directly with the adapter position; this is valid only
				// while the adapter is built over ALL_COUNTRIES in the same order.
				KeyValuePair d = ALL_COUNTRIES[position];
				// The row view can be cast to TextView because
				// android.R.layout.simple_spinner_item is a single TextView.
				TextView tv = (TextView) view;
				tv.setText(d.value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
	}

}

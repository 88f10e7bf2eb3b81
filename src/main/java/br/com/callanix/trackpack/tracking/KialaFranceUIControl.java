/*
 * Lets the user pick a Kiala France merchant from a spinner and turns that choice into a stored
 * merchant code, and back again. initView must run first, because it attaches an adapter over the
 * fixed ALL_MERCHANTS array. After that, getExtra reads the key of the selected entry, and
 * fillView moves the selection to the entry whose key matches a stored string. The spinner
 * positions and the array indexes are the same, which is what lets the listener and fillView index
 * ALL_MERCHANTS directly.
 */
package br.com.callanix.trackpack.tracking;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.Serializable;

/**
 * This class encapsulates the user interface control (a spinner) that
 * is responsible for choosing a Kiala France merchant.
 * 
 */
public class KialaFranceUIControl implements UIControl {

	/**
	 * Pairs a merchant code (key) with its display name (value); ArrayAdapter renders items
	 * through toString, so the spinner shows the value.
	 */
	static class KeyValuePair implements Serializable {

		/**
		 * Fixes the serialized form, so instances keep deserializing after the class is
		 * recompiled.
		 */
		private static final long serialVersionUID = -7814425114989131343L;
		private String key;
		private String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}

		/**
		 * Only the key is hashed, which matches equals; two pairs with the same code and different
		 * names count as equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		/**
		 * Equality requires the exact same class and an equal key, and two null keys are equal;
		 * the value is ignored.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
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
	 * The order of the array is the order of the spinner, and index 0 is the default choice in
	 * fillView. A key may hold several comma-separated codes, such as "33600079,33600131" for one
	 * merchant; getExtra returns that whole string, and fillView only matches the whole string.
	 */
	private static KeyValuePair[] ALL_MERCHANTS = new KeyValuePair[] {
			new KeyValuePair("33600274", "1.2.3"),
			new KeyValuePair("33600158", "3Suisses Culture"),
			new KeyValuePair("33600051", "123 Famille"),
			new KeyValuePair("33600149", "Achat VIP"),
			new KeyValuePair("33600267", "AdrexoColis Instance"),
			new KeyValuePair("33600023", "Adventice"),
			new KeyValuePair("33600330", "Aglae"),
			new KeyValuePair("33600257", "Aigle"),
			new KeyValuePair("33600081", "Alapage"),
			new KeyValuePair("33600349", "Albelli"),
			new KeyValuePair("33600400", "Amazon"),
			new KeyValuePair("33600285", "Annick Goutal"),
			new KeyValuePair("33600105", "Apavad"),
			new KeyValuePair("33600286", "Armand Thiery"),
			new KeyValuePair("33600176", "Art Village"),
			new KeyValuePair("33600282", "AS Adventure"),
			new KeyValuePair("33600385", "ASF"),
			new KeyValuePair("33600313", "Bagazoo"),
			new KeyValuePair("33600389", "Barracuda"),
			new KeyValuePair("33600120", "Bata"),
			new KeyValuePair("33600237", "BazarChic.com"),
			new KeyValuePair("33600290", "Beauté Privée"),
			new KeyValuePair("33600179", "Beertender"),
			new KeyValuePair("33600359", "Bel Air"),
			new KeyValuePair("33600245", "Bellapix.com"),
			new KeyValuePair("33600100", "Bergère de France"),
			new KeyValuePair("33600166", "Bernard Solfin"),
			new KeyValuePair("33600345", "Best Mountain"),
			new KeyValuePair("33600254", "Best Of Robots"),
			new KeyValuePair("33600366", "BESTSELLER"),
			new KeyValuePair("33600391", "Bivolino"),
			new KeyValuePair("33600395", "Bonjourtoile.fr"),
			new KeyValuePair("33600071", "Boutique Cuisine TV"),
			new KeyValuePair("33600076", "Boutique du monde"),
			new KeyValuePair("33600153", "Brandalley"),
			new KeyValuePair("33600446", "Brands Discount"),
			new KeyValuePair("33600255", "Célyatis"),
			new KeyValuePair("33600177", "CANAL+ / CANALSAT"),
			new KeyValuePair("33600363", "CAROLL"),
			new KeyValuePair("33600115", "CarrefourOnline"),
			new KeyValuePair("33600011", "Cdiscount"),
			new KeyValuePair("33600233", "Cdiscount Photo"),
			new KeyValuePair("33600200", "CE Crédit Agricole"),
			new KeyValuePair("33600259", "Celio"),
			new KeyValuePair("33600380", "Columbia"),
			new KeyValuePair("33600195", "Comtesse Du Barry"),
			new KeyValuePair("33600008", "Confort&Vie"),
			new KeyValuePair("33600021", "Conrad"),
			new KeyValuePair("33600338", "Corolle"),
			new KeyValuePair("33600347", "COSMOPARIS"),
			new KeyValuePair("33600130", "Cultura"),
			new KeyValuePair("33600001", "Damart"),
			new KeyValuePair("33600210", "Daniel Jouvance"),
			new KeyValuePair("33600281", "Darty"),
			new KeyValuePair("33600298", "DC Shoes"),
			new KeyValuePair("33600333", "Defimode"),
			new KeyValuePair("33600174", "Delaveine.com"),
			new KeyValuePair("33600012", "DESMAZIERES"),
			new KeyValuePair("33600365", "DIM"),
			new KeyValuePair("33600209", "Dr. Pierre Ricaud"),
			new KeyValuePair("33600152", "Du pareil au meme"),
			new KeyValuePair("33600198", "Ecole Universelle"),
			new KeyValuePair("33600109", "Editions Ivoire"),
			new KeyValuePair("33600186", "Educatel"),
			new KeyValuePair("33600194", "Envie de Fraises"),
			new KeyValuePair("33600248", "ERAM"),
			new KeyValuePair("33600230", "EspaceMax"),
			new KeyValuePair("33600214", "Esprit"),
			new KeyValuePair("33600203", "Etam"),
			new KeyValuePair("33600320", "Etat Pur"),
			new KeyValuePair("33600213", "Feu Vert"),
			new KeyValuePair("33600268", "Flyer.fr"),
			new KeyValuePair("33600242", "Fotodiscount"),
			new KeyValuePair("33600025", "France Routes"),
			new KeyValuePair("33600180", "Free Accessoires"),
			new KeyValuePair("33600103", "Free Echange"),
			new KeyValuePair("33600134", "Free Livraison"),
			new KeyValuePair("33600381", "Free Resiliation"),
			new KeyValuePair("33600253", "Fruit Rouge"),
			new KeyValuePair("33600221", "GaleriesLafayette.com"),
			new KeyValuePair("33600249", "GEMO"),
			new KeyValuePair("33600244", "Geo Photo"),
			new KeyValuePair("33600324", "Greenweez"),
			new KeyValuePair("33600302", "GrosBill.com"),
			new KeyValuePair("33600393", "HEMA"),
			new KeyValuePair("33600079,33600131", "HP Invent"),
			new KeyValuePair("33600279", "ICasque"),
			new KeyValuePair("33600311", "Id By Me"),
			new KeyValuePair("33600445", "I FILL HOME"),
			new KeyValuePair("33600207", "Ikks"),
			new KeyValuePair("33600029", "Insudiet"),
			new KeyValuePair("33600211", "Isabel Derroisné"),
			new KeyValuePair("33600375", "Jeans and Fashion"),
			new KeyValuePair("33600271", "Jennyfer"),
			new KeyValuePair("33600295", "Just And Only"),
			new KeyValuePair("33600314", "Kenzo"),
			new KeyValuePair("33600083", "King-jouet.com"),
			new KeyValuePair("33600261", "Kookaï"),
			new KeyValuePair("33600294", "Kookit"),
			new KeyValuePair("33600212", "L&#039;Invité des marques"),
			new KeyValuePair("33600262", "La Compagnie des Petits"),
			new KeyValuePair("33600278", "Lacoste"),
			new KeyValuePair("33600252", "La Halle"),
			new KeyValuePair("33600322", "La Halle Aux Chaussures"),
			new KeyValuePair("33600193", "Lavazza"),
			new KeyValuePair("33600243", "Lejeanpascher.com"),
			new KeyValuePair("33600164", "Les Amis Gourmets"),
			new KeyValuePair("33600263", "Le Tanneur"),
			new KeyValuePair("33600315", "Le Temple"),
			new KeyValuePair("33600147", "Linvosges"),
			new KeyValuePair("33600204", "Livrensolde"),
			new KeyValuePair("33600199", "Lutetia"),
			new KeyValuePair("33600246", "Luxemarket"),
			new KeyValuePair("33600235", "M&S Mode"),
			new KeyValuePair("33600070", "M6 Boutique"),
			new KeyValuePair("33600073", "M6 Boutique La Chaine"),
			new KeyValuePair("33600269", "MamaNANA"),
			new KeyValuePair("33600293", "Manège à Bijoux"),
			new KeyValuePair("33600229", "Mathon"),
			new KeyValuePair("33600052", "Maty"),
			new KeyValuePair("33600042", "Mediadis"),
			new KeyValuePair("33600225", "Melijoe.com"),
			new KeyValuePair("33600360", "Melvin FR"),
			new KeyValuePair("33600321", "Mes-Souliers.com"),
			new KeyValuePair("33600312", "MesBagages.com"),
			new KeyValuePair("33600327", "Minelli"),
			new KeyValuePair("33600250", "Miss Coquines"),
			new KeyValuePair("33600206", "MisterGoodDeal"),
			new KeyValuePair("33600301", "Monguidesante.com"),
			new KeyValuePair("33600272", "Monoprix"),
			new KeyValuePair("33600276", "MonShowRoom"),
			new KeyValuePair("33600182", "Mylène"),
			new KeyValuePair("33600097", "myPIX.com"),
			new KeyValuePair("33600160", "Natiloo"),
			new KeyValuePair("33600159", "Natura"),
			new KeyValuePair("33600036", "Nespresso"),
			new KeyValuePair("33600175", "NouveauxMarchands.com"),
			new KeyValuePair("33600082", "Nutrimetics"),
			new KeyValuePair("33600232", "Oclio"),
			new KeyValuePair("33600150", "Office Depot BS"),
			new KeyValuePair("33600392", "Omoda"),
			new KeyValuePair("33600323", "Opération Recyclage Chaussures"),
			new KeyValuePair("33600361", "OPTIMALPRINT"),
			new KeyValuePair("33600088", "Orange"),
			new KeyValuePair("33600241", "Orange Photo"),
			new KeyValuePair("33600280", "Oscaro"),
			new KeyValuePair("33600190", "Oxypas"),
			new KeyValuePair("33600053", "Panduro"),
			new KeyValuePair("33600072", "Paris Premiere Boutique"),
			new KeyValuePair("33600283", "Pharmachezvous"),
			new KeyValuePair("33600329", "Pharma Express (FR)"),
			new KeyValuePair("33600228", "PhotoBox"),
			new KeyValuePair("33600240", "Photoservice"),
			new KeyValuePair("33600231", "Photostation"),
			new KeyValuePair("33600300", "Photoways"),
			new KeyValuePair("33600138", "Pier Import"),
			new KeyValuePair("33600376", "Pierre Clarence"),
			new KeyValuePair("33600107", "Pileje"),
			new KeyValuePair("33600096", "Pixmania"),
			new KeyValuePair("33600161", "PlaceOLivres"),
			new KeyValuePair("33600173", "Plantes et Jardins"),
			new KeyValuePair("33600387", "PLASTIMEA"),
			new KeyValuePair("33600104", "Primashop"),
			new KeyValuePair("33600326", "Probikeshop"),
			new KeyValuePair("33600089", "Promod"),
			new KeyValuePair("33600399", "Proteineslab"),
			new KeyValuePair("33600219", "Puma"),
			new KeyValuePair("33600296", "Quiksilver"),
			new KeyValuePair("33600265", "RipCurl"),
			new KeyValuePair("33600297", "Roxy"),
			new KeyValuePair("33600077", "Rue du Commerce"),
			new KeyValuePair("33600256", "Sacby.com"),
			new KeyValuePair("33600335", "Salomon (FR)"),
			new KeyValuePair("33600358", "San Marina"),
			new KeyValuePair("33600010", "Sarenza"),
			new KeyValuePair("33600167,33600168,33600178", "SFR"),
			new KeyValuePair("33600307", "Shoes"),
			new KeyValuePair("33600328", "Showroomprive.com"),
			new KeyValuePair("33600205", "Smartbox"),
			new KeyValuePair("33600342", "Société Générale - Filigrane"),
			new KeyValuePair("33600009", "Sodastream"),
			new KeyValuePair("33600364", "Sojeans"),
			new KeyValuePair("33600308", "Sony"),
			new KeyValuePair("33600379", "Sorel"),
			new KeyValuePair("33600110", "Spartoo"),
			new KeyValuePair("33600334", "SUUNTO (FR)"),
			new KeyValuePair("33600074", "Téva Boutique"),
			new KeyValuePair("33600251", "Tartine et Chocolat"),
			new KeyValuePair("33600270", "Tati"),
			new KeyValuePair("33600430", "TEKNIHALL"),
			new KeyValuePair("33600007", "TempsL"),
			new KeyValuePair("33600382", "The Fab Shoes"),
			new KeyValuePair("33600383", "The Fab Shoes Echange"),
			new KeyValuePair("33600165", "Therascience"),
			new KeyValuePair("33600208", "Tic Tac Photo"),
			new KeyValuePair("33600317", "Tommy Hilfiger (FR)"),
			new KeyValuePair("33600014", "Topachat"),
			new KeyValuePair("33600319", "Toys R Us"),
			new KeyValuePair("33600145", "TV-Numeric"),
			new KeyValuePair("33600390", "Veloflash"),
			new KeyValuePair("33600354", "Venizi"),
			new KeyValuePair("33600220", "Vente-privee.com"),
			new KeyValuePair("33600277", "Ventes Responsables"),
			new KeyValuePair("33600284", "Vistaprint"),
			new KeyValuePair("33600162", "Wanimo"),
			new KeyValuePair("33600332", "WASSERMAXX"),
			new KeyValuePair("33600310", "WE Fashion"),
			new KeyValuePair("33600170", "Welcome Office"),
			new KeyValuePair("33600316", "Ysonut"),
			new KeyValuePair("33600002", "Yves Rocher"),
			new KeyValuePair("33600224", "Z-Enfant"),
			new KeyValuePair("33600303", "Zadig et Voltaire"),
			new KeyValuePair("33600309", "Zalando"),
			new KeyValuePair("33600331", "Zalando Privé") };


	/**
	 * Returns the code string of the selected entry, not its display name; the view must be the
	 * Spinner that initView set up.
	 */
	public String getExtra(View v) {
		Spinner s = (Spinner) v;
		KeyValuePair data = (KeyValuePair) s.getSelectedItem();
		return data.key;
	}

	/**
	 * Searches linearly for an exact key match, and the loop leaves position at the index of the
	 * first match.
	 */
	public void fillView(View v, String extraInfo) {
		Spinner s = (Spinner) v;
		int position = 0;
		for (KeyValuePair pair : ALL_MERCHANTS) {
			if (pair.key.equals(extraInfo)) {
				break;
			}
			position += 1;
		}
		// When nothing matches, including when extraInfo is null, the loop runs through every
		// entry and position ends equal to ALL_MERCHANTS.length. For example, with 3 entries it
		// ends at 3, which is greater than 2, so the else branch selects the first merchant.
		if (position <= ALL_MERCHANTS.length - 1) {
			s.setSelection(position);
		} else {
			// didn't find
			s.setSelection(0);
		}
	}

	@Override
	public void initView(View extraView) {

		Spinner s = (Spinner) extraView;

		// The adapter wraps the same ALL_MERCHANTS array, so adapter position N is always
		// ALL_MERCHANTS[N].
		ArrayAdapter<KeyValuePair> adapter = new ArrayAdapter<KeyValuePair>(
				s.getContext(), android.R.layout.simple_spinner_item,
				ALL_MERCHANTS);
		// Sets a separate layout for the open drop-down list, while simple_spinner_item draws the
		// collapsed selection.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s.setAdapter(adapter);

		// After each selection, the listener rewrites the text of the collapsed view with the
		// merchant name; this relies on the item layout being a TextView.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the array directly, which only works because the adapter is
				// backed by this same array.
				KeyValuePair d = ALL_MERCHANTS[position];
				((TextView) view).setText(d.value);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

}

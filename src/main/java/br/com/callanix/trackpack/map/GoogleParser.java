/*
 * Asks the Directions web service for a route between two GeoPoints and turns the answer into a
 * Route. directions builds the request URL and hands it to parse. parse does the HTTP GET, checks
 * the answer, takes the first route's overview polyline and decodes it. Any failure ends as null,
 * and the connection is always released.
 */
package br.com.callanix.trackpack.map;

import com.google.android.maps.GeoPoint;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Reads a route from the Google Directions web service's JSON answer: the first route's overview
 * polyline, decoded into points.
 */
public class GoogleParser implements Parser {

	private static final String DIRECTIONS_URL = "http://maps.googleapis.com/maps/api/directions/json?sensor=false";

	private final String feedUrl;

	public GoogleParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * The driving route between two points, or null when the service gives none.
	 */
	public static Route directions(GeoPoint start, GeoPoint dest) {
		String url = DIRECTIONS_URL + "&origin=" + degrees(start) + "&destination=" + degrees(dest);
		return new GoogleParser(url).parse();
	}

	private static String degrees(GeoPoint p) {
		// GeoPoints hold microdegrees, so dividing by 1E6 gives decimal degrees: a latitude of
		// -23550000 becomes -23.55.
		return p.getLatitudeE6() / 1E6 + "," + p.getLongitudeE6() / 1E6;
	}

	@Override
	public Route parse() {
		GetMethod get = new GetMethod(feedUrl);
		try {
			if (new HttpClient().executeMethod(get) != 200) {
				return null;
			}
			JsonObject json = JsonParser.parseString(get.getResponseBodyAsString()).getAsJsonObject();
			JsonArray routes = json.getAsJsonArray("routes");
			// Any status but OK, or no routes at all, gives null rather than an empty Route.
			if (!"OK".equals(json.get("status").getAsString()) || routes == null || routes.size() == 0) {
				return null;
			}
			String polyline = routes.get(0).getAsJsonObject().getAsJsonObject("overview_polyline")
					.get("points").getAsString();
			Route route = new Route();
			route.addPoints(decodePolyline(polyline));
			return route;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			get.releaseConnection();
		}
	}

	/**
	 * Decodes an encoded polyline: each coordinate is the difference from the one before, in
	 * 1E-5 degrees, zigzag-signed and written five bits a character from '?'.
	 */
	private static List<GeoPoint> decodePolyline(String encoded) {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// lat and lng are running sums across points, because each encoded pair is a difference
		// from the previous point.
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] coordinate = new int[2];
			for (int i = 0; i < 2; i++) {
				int b, shift = 0, result = 0;
				do {
					// Subtracting 63 leaves five data bits plus the continuation bit 0x20, and
					// chunks come least significant first. For '@' (64), b is 1, result is 1 and
					// the loop stops.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Odd results are negative: result 1 gives ~0 = -1, and result 2 gives 1.
				coordinate[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += coordinate[0];
			lng += coordinate[1];
			// The sums are in 1E-5 degrees, so multiplying by 10 gives the microdegrees GeoPoint
			// takes.
			points.add(new GeoPoint(lat * 10, lng * 10));
		}
		return points;
	}
}

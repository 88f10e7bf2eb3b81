/*
 * Tracks parcels through a JSON tracking service and turns each response into a TrackingInfo. A
 * static block runs once at class load and decides whether a custom HTTPS protocol must be
 * registered. buildHttpClient adds basic credentials and timeouts to the inherited client. getUrl
 * fills the provider name, the code and an optional extra value into a URL template. parseStatus
 * deserialises the body with Gson, using a date adapter that reads epoch milliseconds, and
 * getStatus maps Portuguese status text to Status values.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.ssl.TrackPackSocketFactory;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingInfo;
import br.com.callanix.trackpack.tracking.TrackingProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;

public class TrackPackServer extends SingleRequestTrackingProvider {

	
	
	private static final String BASE_URL = "https://api.parcel-service.example/track/$1/$2";
	private static final String EXTRA_URL = "https://api.parcel-service.example/track/$1/$2/$3";
	private static final String USERNAME = "mobile";
	private static final String PASSWORD = "CHANGE_ME";

	/**
	 * Supplies the text that getUrl substitutes for $1 in every URL; it is set once, in the
	 * constructor.
	 */
	private TrackingProvider provider;

    static {
        // register the custom https protocol when the server uses a non-default port
        try {
			// A port is taken only from an explicit port in the URL; when there is none, getPort
			// returns -1 and 443 is assumed. BASE_URL as written has no port, so the result is
			// 443, nothing is registered, and the library's default https handling stays in place.
			URL url = new URL(BASE_URL);
			int port = url.getPort();
			if (port <= 0) {
				port = 443;
			}
			if (port != 443) {
			    Protocol trackPackHttps = new Protocol("https", new TrackPackSocketFactory(), port);
			    // Protocol.registerProtocol fills a static registry, so this handler would replace
			    // https handling for every HttpClient in the process.
			    Protocol.registerProtocol("https", trackPackHttps);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }
	
	public TrackPackServer(TrackingProvider provider) {
		super(true);
		this.provider = provider;
	}
	
	@Override
	protected HttpClient buildHttpClient() {
		HttpClient client = super.buildHttpClient();

		UsernamePasswordCredentials defaultcreds = new UsernamePasswordCredentials(USERNAME, PASSWORD);
		// AuthScope.ANY offers these credentials to whatever host or realm challenges the client.
		client.getState().setCredentials(AuthScope.ANY, defaultcreds);
		
		HttpClientParams params = new HttpClientParams();
		// The read timeout is 300000 ms, or 5 minutes, and the wait for a pooled connection is
		// 3000000 ms, or 50 minutes. Calling setParams installs this new object in place of the
		// one the client had.
		params.setSoTimeout(300000);
		params.setParameter("http.connection-manager.timeout", new Long(3000000));
		client.setParams(params);
		
		return client;
	}
	
	@Override
	protected TrackingInfo parseStatus(String html, String trackingCode) {
		GsonBuilder gsonb = new GsonBuilder();
        gsonb.registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter jsonWriter, Date date) throws IOException {
                // ommited
            }

            @Override
            public Date read(JsonReader jsonReader) throws IOException {
            	Date date = null;
            	
                JsonToken token = jsonReader.peek();
                // A JSON null is consumed and gives a null Date; only a numeric token produces a
                // value.
                if(token == JsonToken.NULL) {
                    jsonReader.nextNull();
                } else if(token == JsonToken.NUMBER) {
                	
            		// The instant is formatted as wall-clock text in São Paulo time and parsed
            		// back in the JVM default zone. The resulting Date therefore prints São Paulo
            		// local time wherever the server runs. Both formatters use the default
            		// locale's pattern, and if the text cannot be parsed the unshifted instant is
            		// kept.
            		TimeZone tz = TimeZone.getTimeZone("America/Sao_Paulo");

            		Calendar cal = Calendar.getInstance();
                	Long time = jsonReader.nextLong();
                	cal.setTimeInMillis(time);
            	
                	@SuppressWarnings("deprecation")
					DateFormat fmt = new SimpleDateFormat();
                	fmt.setTimeZone(tz);
                	
                	@SuppressWarnings("deprecation")
					DateFormat fmt2 = new SimpleDateFormat();
                	try {
                		date = fmt2.parse(fmt.format(cal.getTime()));
					} catch (ParseException e) {
						date = cal.getTime();
					}
                }
                return date;
            }
        });
        
        Gson gson = gsonb.create();
		// The "html" argument holds the JSON body. Gson returns null for empty input, and that
		// case becomes an empty TrackingInfo, so this method never returns null.
		TrackingInfo info = gson.fromJson(html, TrackingInfo.class);
		return info != null ? info : new TrackingInfo();
	}
	
	@Override
	protected String getEncoding() {
		return "UTF-8";
	}
	
	@Override
	protected Method getRequiredMethod() {
		return Method.GET;
	}
	
	
	@Override
	protected Status getStatus(String statusDesc) {
		Status status;
		if (statusDesc == null) {
			status = Status.Novo;
		} else {
			// Lower-casing makes the matching case-insensitive. The checks run in order, so text
			// containing both "postado" and "entregue" counts as Postado. Text matching none of
			// them falls through to Encaminhado, and a null description maps to Novo.
			String s = statusDesc.toLowerCase();
			if (s.contains("postado") || s.contains("postagem")) {
				status = Status.Postado;
			} else if (s.contains("entregue")) {
				status = Status.Entregue;
			} else if (s.contains("disponível em caixa postal")) {
				status = Status.Entregue;
			} else {
				status = Status.Encaminhado;
			}
		}
		return status;
	}
	@Override
	protected String getUrl(String trackingCode, String extra) {
		// EXTRA_URL is chosen only when extra is non-null. Each value is URL-encoded twice: "AB
		// 12" becomes "AB+12" and then "AB%2B12". If the encoding call threw, the unencoded values
		// would still be substituted below.
		String url = (extra != null) ? EXTRA_URL:BASE_URL;
		url = url.replace("$1", provider.name());
		try {
			trackingCode = URLEncoder.encode(trackingCode, "UTF-8");	
			trackingCode = URLEncoder.encode(trackingCode, "UTF-8");
			if (extra != null) {
				extra = URLEncoder.encode(extra, "UTF-8");
				extra = URLEncoder.encode(extra, "UTF-8");
				url = url.replace("$3", extra);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		
		url = url.replace("$2", trackingCode);
	
		if (extra != null) {
			url = url.replace("$3", extra);
		}
		
		return url;
	}

	@Override
	public String getMapLocation(String fullLocation) {
		// Location already parsed 
		return fullLocation;
	}
	
}

/*
 * Requests the carrier's XML tracking feed for the uppercased code and turns it into events with a
 * SAX parser and LaserShipHandler. The handler's items supply each description, date and location.
 * getStatus recomputes the status of each item here, and the list is reversed before
 * toTrackingInfo.
 */
package br.com.callanix.trackpack.tracking.courrier;

import br.com.callanix.trackpack.model.Status;
import br.com.callanix.trackpack.tracking.SingleRequestTrackingProvider;
import br.com.callanix.trackpack.tracking.TrackingEvent;
import br.com.callanix.trackpack.tracking.TrackingInfo;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LaserShip extends SingleRequestTrackingProvider {

    private static final String BASE_URL = "http://www.lasership.com/track/";
    /**
     * Appended after the uppercased code, so the URL is BASE_URL, then the code, then "/xml".
     */
    private static final String POSFIX_URL = "/xml";

    /**
     * The date pattern has a literal T between date and time, and the single d still parses one-
     * or two-digit days.
     */
    public static final DateFormat df = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss", Locale.US);

    @Override
    public String getMapLocation(String mapLocation) {
        return mapLocation;
    }

    @Override
    protected TrackingInfo parseStatus(String response, String trackingCode) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Keep external entities of the remote document from being resolved
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException | SAXException e) {
            // the parser does not support these features
        }
        LaserShipHandler lsh = new LaserShipHandler();
        // Parse errors are only printed, and the handler's items are read afterwards regardless,
        // so a failed parse yields whatever the handler holds at that point.
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource source = new InputSource(new StringReader(response));
            sp.parse(source, lsh);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        List<TrackingEvent> events = new ArrayList<TrackingEvent>();
        for (TrackingEvent i : lsh.getItems()) {
            // Each event is rebuilt so that its Status comes from this class's getStatus rather
            // than from the handler.
            events.add(new TrackingEvent(getStatus(i.getStatusDescription()), i.getStatusDescription(), i.getDate(),
                    i.getLocation()));
        }
        Collections.reverse(events);
        return toTrackingInfo(events);
    }

    @Override
    protected String getUrl(String trackingCode, String zipCode) {
        return BASE_URL + trackingCode.toUpperCase() + POSFIX_URL;
    }

    @Override
    protected Status getStatus(String statusDescription) {
        Status status = Status.Novo;
        if (statusDescription == null) {
            status = Status.Novo;
        } else {
            String desc = statusDescription.toLowerCase();
            // "delivered" is checked before "receipt", and only a null description gives Novo; any
            // other text is Encaminhado.
            if (desc.contains("delivered")) {
                status = Status.Entregue;
            } else if (desc.contains("receipt")) {
                status = Status.Postado;
            } else {
                status = Status.Encaminhado;
            }
        }
        return status;
    }

}

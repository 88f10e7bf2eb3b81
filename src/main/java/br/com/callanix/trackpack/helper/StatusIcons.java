/*
 * Maps each Status to a drawable resource id in two static tables, one for the ordinary icon and
 * one for the map icon. Both are filled once when the class loads and are only read afterwards.
 * Several statuses share a drawable: Postado and Encaminhado use the same ordinary icon, and Novo
 * and Postado use the same map icon.
 */
package br.com.callanix.trackpack.helper;

import br.com.callanix.trackpack.R;
import br.com.callanix.trackpack.model.Status;

import java.util.HashMap;
import java.util.Map;

public class StatusIcons {

    /**
     * Ordinary icons: both delivered statuses map to icon_entregue.
     */
    private static final Map<Status, Integer> ICONES = new HashMap<Status, Integer>();
    private static final Map<Status, Integer> ICONES_MAPA = new HashMap<Status, Integer>();
    static {
        ICONES.put(Status.Novo, R.drawable.icon_novo);
        ICONES.put(Status.Postado, R.drawable.icon_encaminhado);
        ICONES.put(Status.Encaminhado, R.drawable.icon_encaminhado);
        ICONES.put(Status.Entregue, R.drawable.icon_entregue);
        ICONES.put(Status.EntregueManual, R.drawable.icon_entregue);
        ICONES.put(Status.NaoDisponivel, R.drawable.icon_falha);

        ICONES_MAPA.put(Status.Novo, R.drawable.ic_map_rece);
        ICONES_MAPA.put(Status.Postado, R.drawable.ic_map_rece);
        ICONES_MAPA.put(Status.Encaminhado, R.drawable.ic_map_encam);
        ICONES_MAPA.put(Status.Entregue, R.drawable.ic_map_entregue);
        ICONES_MAPA.put(Status.EntregueManual, R.drawable.ic_map_entregue);
        ICONES_MAPA.put(Status.NaoDisponivel, R.drawable.ic_map_erro);
    }
    
    /**
     * Returns null for a null status or for a Status with no entry; at present every constant has
     * one.
     */
    public static Integer getIcone(final Status status) {
        return ICONES.get(status);
    }

    public static Integer getIconeMapa(final Status status) {
        return ICONES_MAPA.get(status);
    }
}

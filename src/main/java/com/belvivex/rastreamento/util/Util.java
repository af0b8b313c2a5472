/*
 * Static helpers shared by the screens: parsing XML text into a DOM document, choosing the
 * drawable for a warning type, pt-BR number formatting, great-circle distance and bearing between
 * coordinates, a map arrow marker built from that bearing, dd/MM/yyyy date parsing and formatting,
 * and dp-to-pixel conversion. The only state is the shared date format, and drawArrowHead is the
 * only method that calls another one (getBearing). XML and date parsing print the failure and
 * return null, so callers must check the result.
 */
package com.belvivex.rastreamento.util;

import android.content.Context;

import com.belvivex.rastreamento.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Util {

    public static final String CHANEL_ID_NOTIFICACIONS = "rastreamento_notificacoes";

    /**
     * Shared instance used by obterDateFromStringDDMMYYY; it parses with the default locale and
     * time zone.
     */
    public static SimpleDateFormat formatDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Mean Earth radius in meters, so distance returns meters.
     */
    private static final double RAIO_TERRA_EM_METROS = 6371000;

    // Retorna null quando o texto não é um XML válido
    public static Document convertStringToDocument(String xml) {
        try {
            // Every failure is caught below and becomes null: malformed markup, parser setup, or a
            // null string, which makes the StringReader throw. The default factory is not
            // namespace-aware.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Ícone do tipo de aviso: o do marcador quando for para o mapa, o da lista caso contrário
    public static int convertAvisoToResource(String tipo, Context context, boolean mapa) {
        // Comparing from the constant side means a null tipo does not throw. It falls through to
        // the default icon, as does any unknown type.
        if ("EXCESSO_VELOCIDADE".equals(tipo)) {
            return mapa ? R.drawable.aviso_excesso_velocidade_mapa : R.drawable.aviso_excesso_velocidade;
        } else if ("IGNICAO_LIGADA".equals(tipo)) {
            return mapa ? R.drawable.aviso_ignicao_ligada_mapa : R.drawable.aviso_ignicao_ligada;
        } else if ("CERCA_VIRTUAL".equals(tipo)) {
            return mapa ? R.drawable.aviso_cerca_virtual_mapa : R.drawable.aviso_cerca_virtual;
        }
        return mapa ? R.drawable.aviso_padrao_mapa : R.drawable.aviso_padrao;
    }

    public static String formatarNumero(double numero) {
        // Builds a new formatter on each call, with Brazilian symbols and always two decimals:
        // 1250.75 becomes "1.250,75" and 150.5 becomes "150,50".
        return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(numero);
    }

    // Distância em metros entre dois pontos (fórmula de haversine)
    public static double distance(double lat1, double lat2, double lon1, double lon2) {
        // The parameters come in this order: both latitudes first, then both longitudes. a is the
        // haversine of the central angle and lies between 0 and 1.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // This is the atan2 form of 2·asin(√a). For example, one degree of latitude along a
        // meridian gives a ≈ 7.6e-5 and about 111 195 m.
        return RAIO_TERRA_EM_METROS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Direção em graus (0 a 360, a partir do norte) de um ponto para o outro
    public static double getBearing(double lat1, double lat2, double lon1, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(dLon);
        // atan2 returns -180 to 180 degrees. Adding 360 and taking the remainder maps the result
        // into 0 to 360, so due west (-90) becomes 270 and due east stays 90.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // Seta no meio do trecho, girada na direção do percurso
    public static Marker drawArrowHead(GoogleMap googleMap, double lat1, double lat2, double lon1, double lon2, Context context) {
        // The arrow sits at the plain average of the two coordinates. The centre anchor makes it
        // rotate about its middle, and flat keeps it aligned with the map when the camera turns.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng((lat1 + lat2) / 2, (lon1 + lon2) / 2))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.bearing_arrow_2))
                .anchor(0.5f, 0.5f)
                .rotation((float) getBearing(lat1, lat2, lon1, lon2))
                .flat(true);
        return googleMap.addMarker(markerOptions);
    }

    // Retorna null quando o texto não está no formato dd/MM/yyyy
    public static Date obterDateFromStringDDMMYYY(String data) {
        try {
            // The shared format is lenient by default, so an out-of-range day such as 32 rolls
            // into the next month instead of throwing ParseException.
            return formatDDMMYYYY.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatarDataDDMMYY(Date data) {
        // Two-digit year, with a new formatter on each call.
        return new SimpleDateFormat("dd/MM/yy").format(data);
    }

    public static int converterDpsToPixel(int dps, Context context) {
        // Density is the dp scale factor. For example, 16 dp at density 2.625 is 42 after
        // rounding.
        return Math.round(dps * context.getResources().getDisplayMetrics().density);
    }
}

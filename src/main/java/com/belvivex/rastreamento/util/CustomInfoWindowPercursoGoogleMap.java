/*
 * Fills the Google Maps info window for route markers, which carry one of two tag types: a
 * RastreamentoVO for a track point or a JSONObject for an alert. Track points show vehicle,
 * driver, address, speed or stopped time, and GPRS state. Alerts reuse the same fields for
 * description, type, driver and time, over a darker address background. The constructor's context
 * must be an Activity, whose inflater builds the layout.
 */
package com.belvivex.rastreamento.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.RastreamentoVO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;

public class CustomInfoWindowPercursoGoogleMap implements GoogleMap.InfoWindowAdapter {
    private Context context;

    public CustomInfoWindowPercursoGoogleMap(Context ctx) {
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null makes the map draw its default frame and ask getInfoContents for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.infowindow_mapa, null);

        TextView marcaModeloVeiculo = view.findViewById(R.id.marcaModeloVeiculo);
        TextView condutor = view.findViewById(R.id.condutor);
        TextView velocidadeTempoParado = view.findViewById(R.id.velocidadeTempoParado);
        TextView endereco = view.findViewById(R.id.endereco);
        TextView dataHoraAtualizado = view.findViewById(R.id.dataHoraAtualizado);

        ImageView imageViewGPRS = view.findViewById(R.id.imageViewGPRS);
        ImageView imageViewIGNICAO = view.findViewById(R.id.imageViewIGNICAO);

        // Any tag that is not a RastreamentoVO, including null, goes to the alert branch and is
        // cast to JSONObject.
        if (marker.getTag() instanceof RastreamentoVO) {
            endereco.setBackgroundColor(Color.parseColor("#187bc2"));

            RastreamentoVO rastreamento = (RastreamentoVO) marker.getTag();

            if(rastreamento != null) {

                endereco.setText(rastreamento.getEndereco());
                marcaModeloVeiculo.setText(rastreamento.getVeiculo().getMarca() + " " + rastreamento.getVeiculo().getModelo());
                condutor.setText(rastreamento.getCondutor());

                if (rastreamento.getIgnicao().equals("DESLIGADO"))
                    velocidadeTempoParado.setText("Parado por " + rastreamento.getTempoParado());
                else {
                    // As in the vehicle window, the text treats any speed above 0 as moving, while
                    // the icon below needs more than 3.
                    if (Integer.parseInt(rastreamento.getVelocidadeAtual()) > 0)
                        velocidadeTempoParado.setText("Velocidade " + rastreamento.getVelocidadeAtual() + " km/h");
                    else
                        velocidadeTempoParado.setText("Parado por " + rastreamento.getTempoParado());
                }

                dataHoraAtualizado.setText("Atualizado às " + rastreamento.getDataHoraGPS());

                if (rastreamento.getIgnicao().equals("DESLIGADO")) {
                    imageViewIGNICAO.setImageResource(R.drawable.ignicao_desligado);
                } else {
                    if (Integer.parseInt(rastreamento.getVelocidadeAtual()) > 3)
                        imageViewIGNICAO.setImageResource(R.drawable.ignicao_ligado);
                    else
                        imageViewIGNICAO.setImageResource(R.drawable.ignicao_ligado_parado);
                }

                // isMemoria true selects the GPRS-off icon; false selects the on icon.
                if (rastreamento.isMemoria()) {
                    imageViewGPRS.setImageResource(R.drawable.gprs_off);
                } else {
                    imageViewGPRS.setImageResource(R.drawable.gprs_on);
                }
            }
        } else {
            endereco.setBackgroundColor(Color.parseColor("#323d48"));

            JSONObject aviso = (JSONObject)marker.getTag();

            // INVISIBLE hides the ignition icon but keeps its space in the layout, and the GPRS
            // icon keeps its layout default in this branch.
            imageViewIGNICAO.setVisibility(View.INVISIBLE);

            // A missing key throws JSONException, which is caught and printed; fields set before
            // it keep their text, and later ones stay as inflated.
            try {
                endereco.setText(aviso.getString("descricao"));
                marcaModeloVeiculo.setText(aviso.getString("tipoDescricao"));
                condutor.setText(aviso.getString("condutor"));
                dataHoraAtualizado.setText("Aviso gerado em " + aviso.getString("dataHora"));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return view;
    }
}

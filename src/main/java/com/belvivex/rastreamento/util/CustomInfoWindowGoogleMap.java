/*
 * Fills the Google Maps info window of a vehicle marker from the VeiculoVO stored as the marker's
 * tag. It shows make and model, driver, address, last update time and icons for ignition and GPRS
 * state. The context given to the constructor must be an Activity, because its layout inflater
 * builds the view.
 */
package com.belvivex.rastreamento.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomInfoWindowGoogleMap implements GoogleMap.InfoWindowAdapter{
    private Context context;

    public CustomInfoWindowGoogleMap(Context ctx){
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes the map call
        // getInfoContents for the inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = ((Activity)context).getLayoutInflater()
                .inflate(R.layout.infowindow_mapa, null);

        TextView marcaModeloVeiculo = view.findViewById(R.id.marcaModeloVeiculo);
        TextView condutor = view.findViewById(R.id.condutor);
        TextView velocidadeTempoParado = view.findViewById(R.id.velocidadeTempoParado);
        TextView endereco = view.findViewById(R.id.endereco);
        endereco.setBackgroundColor(Color.parseColor("#187bc2"));
        TextView dataHoraAtualizado = view.findViewById(R.id.dataHoraAtualizado);

        ImageView imageViewGPRS = view.findViewById(R.id.imageViewGPRS);
        ImageView imageViewIGNICAO = view.findViewById(R.id.imageViewIGNICAO);
        ImageView imageViewStreetView = view.findViewById(R.id.imageViewStreetView);

        // Every marker using this adapter must carry a VeiculoVO tag, and the speed string must
        // hold an integer, or parseInt throws whenever the ignition is not DESLIGADO.
        VeiculoVO veiculo = (VeiculoVO)marker.getTag();

        endereco.setText(veiculo.getEnderecoAtual());
        marcaModeloVeiculo.setText(veiculo.getMarca() + " " + veiculo.getModelo());
        condutor.setText(veiculo.getCondutor());
        // Text and icon use different speed thresholds: with the ignition on and speed 2, the text
        // reads "Velocidade 2 km/h", while the ignition icon below shows the stopped variant
        // because it needs more than 3.
        if(veiculo.getIgnicao().equals("DESLIGADO"))
            velocidadeTempoParado.setText("Parado por " + veiculo.getTempoParado());
        else {
            if(Integer.parseInt(veiculo.getVelocidadeAtual()) > 0)
                velocidadeTempoParado.setText("Velocidade " + veiculo.getVelocidadeAtual() + " km/h");
            else
                velocidadeTempoParado.setText("Parado por " + veiculo.getTempoParado());
        }
            dataHoraAtualizado.setText("Atualizado às " + veiculo.getDataUltimaAtualizacao());

        if(veiculo.getIgnicao().equals("DESLIGADO")) {
            imageViewIGNICAO.setImageResource(R.drawable.ignicao_desligado);
        } else {
            if(Integer.parseInt(veiculo.getVelocidadeAtual()) > 3)
                imageViewIGNICAO.setImageResource(R.drawable.ignicao_ligado);
            else
                imageViewIGNICAO.setImageResource(R.drawable.ignicao_ligado_parado);
        }

        // Only the exact string OFF selects the offline icon; any other value shows GPRS as on.
        if(veiculo.getStatusGPRS().equals("OFF")) {
            imageViewGPRS.setImageResource(R.drawable.gprs_off);
        } else {
            imageViewGPRS.setImageResource(R.drawable.gprs_on);
        }

        imageViewStreetView.setClickable(true);
        imageViewStreetView.setVisibility(View.VISIBLE);

        return view;
    }
}

/*
 * Supplies spinner rows for vehicles, each with the plate on one line and brand plus model on
 * another. Every getView inflates item_spinner_veiculo anew. getItem returns null and getItemId 0,
 * so the selected position is how a choice maps back to listaVeiculos.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.VeiculoVO;

import java.util.List;

public class SpinnerVeiculosArrayAdapter extends BaseAdapter {
    private List<VeiculoVO> listaVeiculos;

    Context context;
    LayoutInflater inflater;
    public SpinnerVeiculosArrayAdapter(Context applicationContext, List<VeiculoVO> listaVeiculos) {
        this.context = applicationContext;
        this.listaVeiculos = listaVeiculos;
        inflater = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        if(listaVeiculos == null){
            return 0;
        }else{
            return listaVeiculos.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; index listaVeiculos by position instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row per call; the recycled view argument is overwritten.
        view = inflater.inflate(R.layout.item_spinner_veiculo, null);
        TextView placa = (TextView) view.findViewById(R.id.tvPlacaSpinner);
        TextView dadosVeiculo = (TextView) view.findViewById(R.id.tvDadosVeiculoSpinner);

        // Plate is drawn smaller (13sp) than the brand/model line (14sp).
        placa.setTextSize(13);
        dadosVeiculo.setTextSize(14);
        placa.setText(listaVeiculos.get(i).getPlaca());
        // Brand and model joined by one space, e.g. "Fiat" and "Uno" show "Fiat Uno".
        dadosVeiculo.setText(listaVeiculos.get(i).getMarca() + " " + listaVeiculos.get(i).getModelo());

        return view;
    }
}

/*
 * Supplies spinner rows showing fuel type names, one per entry of listaTipos. getView inflates a
 * new item_spinner_tipo_combustivel row on each call and sets the name at 15sp. getItem is null
 * and ids are 0, so a selection is identified only by its position.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.TipoCombustivelVO;

import java.util.List;

public class SpinnerTiposCombustiveisArrayAdapter extends BaseAdapter {
    private List<TipoCombustivelVO> listaTipos;

    Context context;
    LayoutInflater inflater;
    public SpinnerTiposCombustiveisArrayAdapter(Context context, List<TipoCombustivelVO> listaTipos) {
        this.context = context;
        this.listaTipos = listaTipos;
        inflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // Null list is treated as empty.
        if(listaTipos == null){
            return 0;
        }else{
            return listaTipos.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Nothing is returned per item; position into listaTipos is the only lookup.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row per call, ignoring the recycled view argument.
        view = inflater.inflate(R.layout.item_spinner_tipo_combustivel, null);
        TextView tvNome = (TextView) view.findViewById(R.id.tvNomeCombustivelSpinner);

        tvNome.setTextSize(15);
        tvNome.setText(listaTipos.get(i).getNome());

        return view;
    }
}

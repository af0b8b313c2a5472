/*
 * Supplies spinner rows for expense types, showing each name from listaTipoDespesas. Every getView
 * inflates item_spinner_tipo_despesa anew and writes the name at 15sp. getItem returns null and
 * getItemId 0, so only the position ties a selection to its list entry.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.TipoDespesaVO;

import java.util.List;

public class SpinnerTiposDespesasArrayAdapter extends BaseAdapter {
    private List<TipoDespesaVO> listaTipoDespesas;

    Context context;
    LayoutInflater inflater;
    public SpinnerTiposDespesasArrayAdapter(Context context, List<TipoDespesaVO> listaTipoDespesas) {
        this.context = context;
        this.listaTipoDespesas = listaTipoDespesas;
        inflater = (LayoutInflater.from(context));
    }

    @Override
    public int getCount() {
        // Null list yields an empty spinner.
        if(listaTipoDespesas == null){
            return 0;
        }else{
            return listaTipoDespesas.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // No item object; the position is the key into listaTipoDespesas.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // New row inflated on each call; the passed view is not reused.
        view = inflater.inflate(R.layout.item_spinner_tipo_despesa, null);
        TextView tvNomeDespesa = (TextView) view.findViewById(R.id.tvNomeDespesaSpinner);

        tvNomeDespesa.setTextSize(15);
        tvNomeDespesa.setText(listaTipoDespesas.get(i).getNome());

        return view;
    }
}

/*
 * Supplies spinner rows for fuel tanks, each showing the tank number and its fuel type name. Every
 * getView inflates a fresh row from item_spinner_tanque_combustivel. getItem returns null and
 * getItemId returns 0, so the selected position is the only link back to listaTanques.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.TanqueCombustivelVO;

import java.util.List;

/**
 * Spinner customizado para exibir os tanques de combustível (número e tipo de combustível)
 */
public class SpinnerTanquesCombustiveisArrayAdapter extends BaseAdapter {
    private List<TanqueCombustivelVO> listaTanques;
    Context context;
    LayoutInflater inflater;

    public SpinnerTanquesCombustiveisArrayAdapter(Context applicationContext, List<TanqueCombustivelVO> listaTanques) {
        this.context = applicationContext;
        this.listaTanques = listaTanques;
        inflater = (LayoutInflater.from(applicationContext));
    }

    @Override
    public int getCount() {
        // A null list gives an empty spinner rather than an exception.
        if(listaTanques == null){
            return 0;
        }else{
            return listaTanques.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; the position indexes listaTanques directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new view on every call instead of reusing the passed view; the null root
        // means no parent layout params are applied.
        view = inflater.inflate(R.layout.item_spinner_tanque_combustivel, null);
        TextView tvTanque = (TextView) view.findViewById(R.id.tvTanqueCombustivelSpinner);

        tvTanque.setTextSize(15);
        // E.g. tank number 3 with fuel type name "Diesel" shows "3 - Diesel".
        tvTanque.setText(listaTanques.get(i).getNumero() + " - " +listaTanques.get(i).getTipoCombustivel().getNome());

        return view;
    }
}

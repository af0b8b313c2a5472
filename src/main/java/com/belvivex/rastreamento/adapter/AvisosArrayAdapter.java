/*
 * Shows alerts as cards in a RecyclerView and lets a text query narrow which alerts are shown. Two
 * list references are shared state: listaAvisos holds every alert, and listaAvisosFiltered holds
 * the rows on screen. The constructor points both at the same list. The Filter from getFilter
 * always searches listaAvisos, then publishResults swaps listaAvisosFiltered and redraws.
 * getItemCount and onBindViewHolder both read the displayed list, so a row index always lines up
 * with the current filter result.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.AvisoVO;

import java.util.ArrayList;
import java.util.List;

public class AvisosArrayAdapter extends RecyclerView.Adapter<AvisosArrayAdapter.AvisoViewHolder> implements Filterable {

    /**
     * Full data set that every query is matched against; nothing in this class reassigns it after
     * construction.
     */
    private List<AvisoVO> listaAvisos;
    /**
     * Rows currently displayed; it starts as the same reference as listaAvisos and is replaced
     * only in publishResults.
     */
    private List<AvisoVO> listaAvisosFiltered;
    private Context context;

    /**
     * Holds the views of one inflated row, looked up once, so binding a recycled row does not
     * search the view tree again.
     */
    public static class AvisoViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView titulo;
        TextView descricao;
        TextView placaVeiculo;
        TextView dadosVeiculo;
        TextView dataHora;
        TextView condutor;
        ImageView image;

        AvisoViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            titulo = (TextView)itemView.findViewById(R.id.titulo);
            descricao = (TextView)itemView.findViewById(R.id.descricao);
            placaVeiculo = (TextView) itemView.findViewById(R.id.placaVeiculoDespesa);
            dadosVeiculo = (TextView) itemView.findViewById(R.id.dataHoraAtualizacao);
            dataHora= (TextView) itemView.findViewById(R.id.dataDespesa);
            condutor = (TextView) itemView.findViewById(R.id.condutor);
            image = (ImageView)itemView.findViewById(R.id.imageIginicao);
        }
    }

    public AvisosArrayAdapter(Context context, List<AvisoVO> listaAvisos){
        this.context = context;
        this.listaAvisos = listaAvisos;
        this.listaAvisosFiltered = listaAvisos;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows rather than throwing when RecyclerView asks for the
        // size.
        if (listaAvisosFiltered != null) {
            return listaAvisosFiltered.size();
        }else{
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. It reads listaAvisos rather than the filtered list, so
        // narrowing from "ab" to "abc" tests every alert again instead of only the previous
        // matches.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<AvisoVO> resultado;
                // An empty query returns the full list reference itself, which restores every row.
                if (charString.isEmpty()) {
                    resultado = listaAvisos;
                } else {
                    List<AvisoVO> filteredList = new ArrayList<>();
                    for (AvisoVO aviso: listaAvisos) {
                        // Match is a case-insensitive substring test on plate, driver, description
                        // or title, e.g. query "abc" matches plate "ABC1234"; because || stops at
                        // the first hit, an alert is added once even when several fields match.
                        if (aviso.getVeiculo().getPlaca().toLowerCase().contains(charString.toLowerCase())
                                || aviso.getCondutor().toLowerCase().contains(charString.toLowerCase())
                                || aviso.getDescricao().toLowerCase().contains(charString.toLowerCase())
                                || aviso.getTitulo().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(aviso);
                        }
                    }

                    resultado = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultado;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Android delivers this on the main thread, so replacing the displayed list and
                // calling notifyDataSetChanged here redraws every row with the new result.
                listaAvisosFiltered = (List<AvisoVO>)  filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    @Override
    public AvisoViewHolder  onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false applies the parent's layout params
        // while leaving RecyclerView to attach the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.linha_aviso, parent, false);
        AvisoViewHolder pvh = new AvisoViewHolder(v);
        return pvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onBindViewHolder(AvisosArrayAdapter.AvisoViewHolder holder, int position) {
        // Indexes the filtered list, the same one getItemCount sizes, so position stays in range
        // after filtering.
        AvisoVO avisoVO = listaAvisosFiltered.get(position);
        // Icon resource comes from Util.convertAvisoToResource for the alert's type.
        holder.image.setImageResource(Util.convertAvisoToResource(avisoVO.getTipo(), context, false));
        holder.titulo.setText(avisoVO.getTitulo());
        holder.descricao.setText(avisoVO.getDescricao());
        holder.placaVeiculo.setText(avisoVO.getVeiculo().getPlaca());
        holder.dadosVeiculo.setText(avisoVO.getVeiculo().getDadosVeiculo());
        holder.dataHora.setText(avisoVO.getDataHora());
        holder.condutor.setText(avisoVO.getCondutor());
    }
}

/*
 * Shows expenses as cards in a RecyclerView, with a text query that narrows the shown rows. It
 * keeps two list references: listaDespesas, the complete set, and listaDespesasFiltered, the rows
 * on screen. Both point at the constructor's list at first. The Filter from getFilter searches the
 * complete set on each query. publishResults replaces the displayed reference and calls
 * notifyDataSetChanged. getItemCount and onBindViewHolder then read that displayed list.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.vo.DespesaVO;

import java.util.ArrayList;
import java.util.List;

public class DespesasArrayAdapter extends RecyclerView.Adapter<DespesasArrayAdapter.DespesaViewHolder> implements Filterable {

    /**
     * Complete expense list searched by every query; not reassigned after construction.
     */
    private List<DespesaVO> listaDespesas;
    /**
     * Expenses currently shown; replaced by publishResults after each filter run.
     */
    private List<DespesaVO> listaDespesasFiltered;
    private Context context;

    /**
     * Caches the row's views once per inflated layout so rebinding is a plain field access.
     */
    public static class DespesaViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView tipo;
        TextView titulo;
        TextView placaVeiculo;
        TextView data;
        TextView qtd;
        TextView valor;
        TextView nomeViagem;

        DespesaViewHolder(View itemView) {
            super(itemView);
            cv = (CardView) itemView.findViewById(R.id.cv);
            tipo =  (TextView)itemView.findViewById(R.id.tipoDespesa);
            titulo = (TextView)itemView.findViewById(R.id.nomeDespesa);
            placaVeiculo = (TextView) itemView.findViewById(R.id.placaVeiculoDespesa);
            data = (TextView) itemView.findViewById(R.id.dataDespesa);
            qtd = (TextView)itemView.findViewById(R.id.qtdDespesa);
            valor = (TextView)itemView.findViewById(R.id.valorDespesa);
            nomeViagem = (TextView)itemView.findViewById(R.id.nomeViagem);
        }
    }

    public DespesasArrayAdapter(Context context, List<DespesaVO> listaDespesas){
        this.context = context;
        this.listaDespesas = listaDespesas;
        this.listaDespesasFiltered = listaDespesas;
    }

    @Override
    public int getItemCount() {
        // Zero rows when no list was supplied, instead of a null dereference.
        if (listaDespesasFiltered != null) {
            return listaDespesasFiltered.size();
        }else{
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        // Filtering always starts from listaDespesas, so deleting characters from the query widens
        // the result again.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<DespesaVO> resultado;
                // Empty query hands back the complete list itself, showing all expenses.
                if (charString.isEmpty()) {
                    resultado = listaDespesas;
                } else {
                    List<DespesaVO> filteredList = new ArrayList<>();
                    for (DespesaVO despesaVO: listaDespesas) {
                        // Case-insensitive substring match on plate, type, name or raw value; e.g.
                        // "die" matches a type "Diesel". The raw getValor is searched, while the
                        // row displays getValorFormatado.
                        if (despesaVO.getPlaca().toLowerCase().contains(charString.toLowerCase())
                                || despesaVO.getTipo().toLowerCase().contains(charString.toLowerCase())
                                || despesaVO.getNome().toLowerCase().contains(charString.toLowerCase())
                                || despesaVO.getValor().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(despesaVO);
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
                // Runs on the main thread; swapping the reference before notifyDataSetChanged
                // makes the redraw read the new rows.
                listaDespesasFiltered = (ArrayList<DespesaVO>)  filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    @Override
    public DespesaViewHolder  onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot false: RecyclerView attaches the row, but the parent still supplies its
        // layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.linha_despesa, parent, false);
        DespesaViewHolder pvh = new DespesaViewHolder(v);
        return pvh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onBindViewHolder(DespesasArrayAdapter.DespesaViewHolder holder, int position) {
        // Position refers to the filtered list, matching getItemCount.
        DespesaVO despesaVO = listaDespesasFiltered.get(position);
        holder.placaVeiculo.setText(despesaVO.getPlaca());
        holder.tipo.setText(despesaVO.getTipo());
        holder.titulo.setText(despesaVO.getNome());
        holder.data.setText(despesaVO.getData());
        holder.valor.setText(despesaVO.getValorFormatado());
        holder.qtd.setText(despesaVO.getQtdFormatada());
        holder.nomeViagem.setText(despesaVO.getNomeViagem());
    }
}

/*
 * Shows a list of tracked vehicles as cards in a RecyclerView and lets the user filter them, act
 * on them, and send commands for them to the server. The caller's list is kept in listaVeiculos,
 * and the filter produces listaVeiculosFiltered; every bind and every click handler indexes into
 * the filtered list by a position stored in each view's tag. Clicks open dialogs, tooltips, share
 * or navigation intents, or start one of three AsyncTask inner classes that POST to
 * Constantes.ENDERECO_SERVIDOR and read a "mensagem" element from the XML reply. Each task clears
 * its adapter field when it finishes or is cancelled, and the anchoring and ignition-alert buttons
 * use that field to refuse a second request. The command task shows its reply in a Snackbar
 * anchored on the RecyclerView, which is captured in onAttachedToRecyclerView, so the adapter must
 * be attached before a command finishes.
 */
package com.belvivex.rastreamento.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.StatusAncoragem;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.material.snackbar.Snackbar;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adapter for the vehicle cards; implements Filterable so a search box can narrow the rows through
 * getFilter.
 */
public class VeiculosArrayAdapter extends RecyclerView.Adapter<VeiculosArrayAdapter.VeiculoViewHolder>
        implements Filterable{
    /**
     * Set only in onAttachedToRecyclerView and used as the parent view for the Snackbar in
     * EnviarComandoTask.onPostExecute; it stays null until the adapter is attached.
     */
    private RecyclerView recyclerView;
    /**
     * The full list passed in by the caller, held by reference; the filter always searches this
     * list and never the filtered one.
     */
    private List<VeiculoVO> listaVeiculos;
    /**
     * The rows actually displayed. It starts as the same object as listaVeiculos and is replaced
     * by publishResults. Positions in onBindViewHolder and in the view tags index this list, not
     * the full one.
     */
    private List<VeiculoVO> listaVeiculosFiltered;

    private Context context;
    /**
     * Holds the most recent command task; onPostExecute and onCancelled of that task reset it to
     * null.
     */
    private EnviarComandoTask mEnviarComandoTask = null;
    /**
     * Non-null while an anchoring request is running; the anchoring click handler checks it and
     * refuses to start another request until the task clears it.
     */
    private AlterarAncoragemTask mAlterarAncoragemTask = null;
    /**
     * Same role as mAlterarAncoragemTask, for the ignition-alert request started by
     * btnAvisoVeiculoLigado.
     */
    private AlterarAlertaIgnicaoTask mAlterarAlertaIgnicaoTask = null;

    /**
     * Both list fields get the same reference, so the adapter starts unfiltered and getItemCount
     * equals the caller's list size.
     */
    public VeiculosArrayAdapter(List<VeiculoVO> listaVeiculos, Context context) {
        this.listaVeiculos = listaVeiculos;
        this.listaVeiculosFiltered = listaVeiculos;
        this.context = context;
    }

    @Override
    public VeiculoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself; the
        // holder then looks up all child views once.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.linha_veiculo, viewGroup, false);
        return new VeiculoViewHolder(v);
    }

    /**
     * Counts the filtered list, so the number of rows follows the last filter result; a null list
     * yields zero rows instead of an exception.
     */
    public int getItemCount() {
        if(listaVeiculosFiltered != null){
            return listaVeiculosFiltered.size();
        }else{
            return 0;
        }
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Under the Android Filter contract, performFiltering
        // runs on a worker thread and publishResults on the UI thread, so only publishResults
        // touches the displayed list and notifies the adapter.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String filtro = charSequence.toString();
                List<VeiculoVO> resultado;
                // An empty query returns the full list object itself, not a copy, which restores
                // every row.
                if(filtro.isEmpty()){
                    resultado = listaVeiculos;
                }else{
                    List<VeiculoVO> listaVeiculosFiltrada = new ArrayList<>();
                    for(VeiculoVO veiculoVO : listaVeiculos){
                        // Case-insensitive substring match on plate, brand, driver, model and,
                        // when present, label; a vehicle is kept if any field matches. For example
                        // the query "abc" keeps a vehicle whose plate is "ABC1D23". Matching
                        // vehicles keep their order from the full list. Only the label is checked
                        // for null here.
                        if( (veiculoVO.getPlaca().toLowerCase().contains(filtro.toLowerCase())) ||
                                (veiculoVO.getMarca().toLowerCase().contains(filtro.toLowerCase())) ||
                                (veiculoVO.getCondutor().toLowerCase().contains(filtro.toLowerCase())) ||
                                (veiculoVO.getModelo().toLowerCase().contains(filtro.toLowerCase())) ||
                                (veiculoVO.getLabelVeiculo() != null && veiculoVO.getLabelVeiculo().toLowerCase().contains(filtro.toLowerCase()))){
                            listaVeiculosFiltrada.add(veiculoVO);
                        }
                    }
                    resultado = listaVeiculosFiltrada;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultado;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Swaps in the result list and redraws every row, because the rows that change are
                // not tracked individually.
                listaVeiculosFiltered = (List<VeiculoVO>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull VeiculoViewHolder holder, int position) {
        // The position is read from the holder and captured as final for the location listener
        // below; the other listeners instead read the position back from their view's tag.
        final int adapterPosition = holder.getAdapterPosition();

        holder.placa.setText(listaVeiculosFiltered.get(adapterPosition).getPlaca());
        holder.dadosVeiculo.setText(listaVeiculosFiltered.get(adapterPosition).getDadosVeiculo());
        holder.condutor.setText(listaVeiculosFiltered.get(adapterPosition).getCondutor());

        // Ignition is compared with the exact text "DESLIGADO". When it is off, the card shows
        // stopped time with the parking icon. Otherwise the speed text is parsed as an int: "4"
        // shows "4 km/h" with the moving icon, while "3" or lower counts as stopped with the
        // engine on.
        if(listaVeiculosFiltered.get(adapterPosition).getIgnicao().equals("DESLIGADO")){
            holder.velocidadeTempoParado.setText(listaVeiculosFiltered.get(adapterPosition).getTempoParado());
            holder.iconeVelocidadeTempoParado.setImageResource(R.drawable.parada);
            holder.iconeIgnicao.setImageResource(R.drawable.ignicao_desligado);
        }else{
            if(Integer.parseInt(listaVeiculosFiltered.get(adapterPosition).getVelocidadeAtual()) > 3){
                holder.velocidadeTempoParado.setText(listaVeiculosFiltered.get(adapterPosition).getVelocidadeAtual() + " km/h");
                holder.iconeVelocidadeTempoParado.setImageResource(R.drawable.velocidade);
                holder.iconeIgnicao.setImageResource(R.drawable.ignicao_ligado);
            }else{
                holder.velocidadeTempoParado.setText(listaVeiculosFiltered.get(adapterPosition).getTempoParado());
                holder.iconeVelocidadeTempoParado.setImageResource(R.drawable.parada);
                holder.iconeIgnicao.setImageResource(R.drawable.ignicao_ligado_parado);
            }
        }

        // A point-of-interest name, when there is one, is shown instead of the street address.
        if(listaVeiculosFiltered.get(adapterPosition).getPoi() != null){
            holder.localizacao.setText(listaVeiculosFiltered.get(adapterPosition).getPoi());
        }else{
            holder.localizacao.setText(listaVeiculosFiltered.get(adapterPosition).getEnderecoAtual());
        }

        // ultimoKM is built in up to three appended steps: odometer, hour meter, battery. The
        // odometer text is divided by 1000 with integer division, so "123456" shows "KM: 123".
        // With no odometer the text starts as a single space.
        if(listaVeiculosFiltered.get(adapterPosition).getUltimoOdometro() != null){
            holder.ultimoKM.setText("KM: " + (Long.parseLong(listaVeiculosFiltered.get(adapterPosition).getUltimoOdometro()) / 1000));
        }else{
            holder.ultimoKM.setText(" ");
        }
        // The hour-meter value is divided by 60.0 before Util.formatarNumero formats it, so "150"
        // gives 2.5. It is appended after the KM text with a leading space, or starts the text as
        // "H: " when there is no odometer.
        if(listaVeiculosFiltered.get(adapterPosition).getUltimoHorimetro() != null){
            if(listaVeiculosFiltered.get(adapterPosition).getUltimoOdometro() != null){
                holder.ultimoKM.setText(holder.ultimoKM.getText()+" H: " + Util.formatarNumero(Long.parseLong(listaVeiculosFiltered.get(adapterPosition).getUltimoHorimetro())/60.0)+" ");
            }else{
                holder.ultimoKM.setText("H: " + Util.formatarNumero(Long.parseLong(listaVeiculosFiltered.get(adapterPosition).getUltimoHorimetro())/60.0)+" ");
            }
        }
        // Battery percentage is appended to whatever text the previous steps left, for example
        // "KM: 123 H: ... Bat: 80%".
        if(listaVeiculosFiltered.get(adapterPosition).getNivelBateriaModulo() != null){
            holder.ultimoKM.setText(holder.ultimoKM.getText() + "Bat: " + listaVeiculosFiltered.get(adapterPosition).getNivelBateriaModulo() + "%");
        }

        holder.dataHoraAtualizacao.setText(listaVeiculosFiltered.get(adapterPosition).getDataUltimaAtualizacao());

        // Tapping the location stores the vehicle id on the map fragment first, so the map knows
        // which vehicle to focus when it replaces the list. addToBackStack lets Back return to the
        // list. The context must be a MainActivity because of the casts.
        holder.localizacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) context).getFragmentMapa().setIdVeiculoSelecionado(listaVeiculosFiltered.get(adapterPosition).getId());

                FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragmentContainer, ((MainActivity) context).getFragmentMapa());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Lock controls appear only for vehicles with lock support. The button label chosen here
        // is both the dialog's action text and the command string sent to the server:
        // "DESBLOQUEAR" when locked, "BLOQUEAR" otherwise.
        if (listaVeiculosFiltered.get(adapterPosition).isPossuiBloqueio()) {
            holder.iconeBloqueio.setVisibility(View.VISIBLE);
            String textoBotaoAcao = "BLOQUEAR";
            if (listaVeiculosFiltered.get(adapterPosition).isBloqueado()) {
                holder.iconeBloqueio.setImageResource(R.drawable.bloqueado);
                textoBotaoAcao = "DESBLOQUEAR";
            } else {
                holder.iconeBloqueio.setImageResource(R.drawable.desbloqueado);
                textoBotaoAcao = "BLOQUEAR";
            }
            // The tag keeps the row position so the dialog handler can read the vehicle back from
            // listaVeiculosFiltered when clicked.
            holder.iconeBloqueio.setTag(adapterPosition);
            final String finalTextoBotaoAcao = textoBotaoAcao;
            holder.iconeBloqueio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog asks for a password in the etSenha field of popup_bloqueio before
                    // a lock or unlock command is sent.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    final View viewDialog = LayoutInflater.from(context).inflate(R.layout.popup_bloqueio, null);
                    builder.setView(viewDialog)
                            .setPositiveButton(finalTextoBotaoAcao, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    String senha = ((EditText) viewDialog.findViewById(R.id.etSenha)).getText().toString();
                                    // matches("") is true only for an empty string; in that case a
                                    // toast asks for the password and no command is sent.
                                    if (senha.matches("")) {
                                        Toast.makeText(viewDialog.getContext(), R.string.mensagem_informar_senha_bloqueio, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Without a connection, no task is started; the user gets
                                        // a toast and the dialog closes.
                                        if (!HTTPFachada.isConectado(viewDialog.getContext())) {
                                            Toast.makeText(viewDialog.getContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        } else {
                                            // Sends the vehicle id, the typed password and the
                                            // button label as the command; the toast confirms the
                                            // send before the server reply arrives in the
                                            // Snackbar.
                                            mEnviarComandoTask = new EnviarComandoTask(viewDialog.getContext(), String.valueOf(listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getId()), senha, finalTextoBotaoAcao);
                                            mEnviarComandoTask.execute((Void) null);
                                            Toast.makeText(context, "Enviando " + finalTextoBotaoAcao + " ...", Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create();
                    builder.show();
                }
            });
        } else {
            // INVISIBLE instead of GONE keeps the icon's space, so the other icons in the row stay
            // where they are.
            holder.iconeBloqueio.setVisibility(View.INVISIBLE);
        }
        // Output 2 is presented to the user as actuator 1; its icon shows the current output
        // state.
        if (listaVeiculosFiltered.get(adapterPosition).isPossuiSaida2()) {
            holder.iconeSaida2.setVisibility(View.VISIBLE);
            if (listaVeiculosFiltered.get(adapterPosition).isStatusSaida2()) {
                holder.iconeSaida2.setImageResource(R.drawable.atuador1);
            } else {
                holder.iconeSaida2.setImageResource(R.drawable.atuador1_inativo);
            }
            holder.iconeSaida2.setTag(adapterPosition);
            holder.iconeSaida2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    final View viewDialog = LayoutInflater.from(context).inflate(R.layout.popup_atuador, null);
                    ((TextView) viewDialog.findViewById(R.id.tvTextoDialogAtuador)).setText("ACIONAMENTO/DESACIONAMENTO ATUADOR 1");
                    builder.setView(viewDialog)
                            .setNeutralButton("ACIONAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!HTTPFachada.isConectado(viewDialog.getContext())) {
                                        Toast.makeText(viewDialog.getContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        // Nos módulos MaxtrackMTC os comandos de saída são invertidos
                                        String comando = listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getModulo().getMarca().equals("MaxtrackMTC") ? "SPC_OUTPUT2_DESACTIVATE" : "SPC_OUTPUT2_ACTIVATE";
                                        mEnviarComandoTask = new EnviarComandoTask(viewDialog.getContext(), String.valueOf(listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getId()), null, comando);
                                        mEnviarComandoTask.execute((Void) null);
                                        Toast.makeText(context, "Acionando atuador 1 ...", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setPositiveButton("DESACIONAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!HTTPFachada.isConectado(viewDialog.getContext())) {
                                        Toast.makeText(viewDialog.getContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        // Mirror of the activate case: for the brand checked,
                                        // deactivation sends the ACTIVATE code.
                                        String comando = listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getModulo().getMarca().equals("MaxtrackMTC") ? "SPC_OUTPUT2_ACTIVATE" : "SPC_OUTPUT2_DESACTIVATE";
                                        mEnviarComandoTask = new EnviarComandoTask(viewDialog.getContext(), String.valueOf(listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getId()), null, comando);
                                        mEnviarComandoTask.execute((Void) null);
                                        Toast.makeText(context, "Desacionando atuador 1 ...", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            });
                    builder.create();
                    builder.show();
                }
            });
        } else {
            holder.iconeSaida2.setVisibility(View.INVISIBLE);
        }
        // Output 3 is presented as actuator 2 and follows the same dialog flow as output 2, with
        // OUTPUT3 command codes.
        if (listaVeiculosFiltered.get(adapterPosition).isPossuiSaida3()) {
            holder.iconeSaida3.setVisibility(View.VISIBLE);
            if (listaVeiculosFiltered.get(adapterPosition).isStatusSaida3()) {
                holder.iconeSaida3.setImageResource(R.drawable.atuador2);
            } else {
                holder.iconeSaida3.setImageResource(R.drawable.atuador2_inativo);
            }
            holder.iconeSaida3.setTag(adapterPosition);
            holder.iconeSaida3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
                    final View viewDialog = LayoutInflater.from(context).inflate(R.layout.popup_atuador, null);
                    ((TextView) viewDialog.findViewById(R.id.tvTextoDialogAtuador)).setText("ACIONAMENTO/DESACIONAMENTO ATUADOR 2");
                    builder.setView(viewDialog)
                            .setNeutralButton("ACIONAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!HTTPFachada.isConectado(viewDialog.getContext())) {
                                        Toast.makeText(viewDialog.getContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        // The same brand check as for output 2 swaps the activate
                                        // and deactivate codes for output 3.
                                        String comando = listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getModulo().getMarca().equals("MaxtrackMTC") ? "SPC_OUTPUT3_DESACTIVATE" : "SPC_OUTPUT3_ACTIVATE";
                                        mEnviarComandoTask = new EnviarComandoTask(viewDialog.getContext(), String.valueOf(listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getId()), null, comando);
                                        mEnviarComandoTask.execute((Void) null);
                                        Toast.makeText(context, "Acionando atuador 2 ...", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setPositiveButton("DESACIONAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (!HTTPFachada.isConectado(viewDialog.getContext())) {
                                        Toast.makeText(viewDialog.getContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        // The deactivate code, with the same brand swap as the
                                        // activate button above.
                                        String comando = listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getModulo().getMarca().equals("MaxtrackMTC") ? "SPC_OUTPUT3_ACTIVATE" : "SPC_OUTPUT3_DESACTIVATE";
                                        mEnviarComandoTask = new EnviarComandoTask(viewDialog.getContext(), String.valueOf(listaVeiculosFiltered.get(Integer.parseInt(v.getTag().toString())).getId()), null, comando);
                                        mEnviarComandoTask.execute((Void) null);
                                        Toast.makeText(context, "Desacionando atuador 2 ...", Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }
                                }
                            });
                    builder.create();
                    builder.show();
                }
            });
        } else {
            holder.iconeSaida3.setVisibility(View.INVISIBLE);
        }
        // Only the exact text "OFF" shows the offline icon; any other status value shows the
        // online icon.
        if (listaVeiculosFiltered.get(adapterPosition).getStatusGPRS().equals("OFF")) {
            holder.iconeStatusGPRS.setImageResource(R.drawable.gprs_off);
        } else {
            holder.iconeStatusGPRS.setImageResource(R.drawable.gprs_on);
        }
        // Tapping the ignition icon shows a tooltip above it with the ignition text and the last
        // voltage, for example "LIGADO - 12.5 v".
        holder.iconeIgnicao.setTag(adapterPosition);
        holder.iconeIgnicao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleTooltip tooltip = new SimpleTooltip.Builder(view.getContext())
                        .anchorView(view)
                        .text(listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getIgnicao() + " - " + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaVoltagem() + " v")
                        .gravity(Gravity.TOP)
                        .build();

                tooltip.show();
            }
        });

        holder.iconeStatusGPRS.setTag(adapterPosition);
        holder.iconeStatusGPRS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, the tooltip shows how long the vehicle has had no GPRS; otherwise
                // it shows the status text itself.
                if(listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getStatusGPRS().equals("OFF")){
                    SimpleTooltip tooltip = new SimpleTooltip.Builder(view.getContext())
                            .anchorView(view)
                            .text("Offline à " + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getTempoSemGPRS())
                            .gravity(Gravity.TOP)
                            .build();

                    tooltip.show();
                }else{
                    SimpleTooltip tooltip = new SimpleTooltip.Builder(view.getContext())
                            .anchorView(view)
                            .text(listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getStatusGPRS())
                            .gravity(Gravity.TOP)
                            .build();

                    tooltip.show();
                }
            }
        });

        holder.iconeCompartilhar.setTag(adapterPosition);
        holder.iconeCompartilhar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a plain-text message with plate, driver, update time and a map search
                // link whose query is latitude and longitude joined by the URL-encoded comma
                // "%2C".
                StringBuffer msgCompartilhar = new StringBuffer();
                msgCompartilhar
                        .append("Localização do veículo de placa " + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getPlaca())
                        .append(" do condutor '" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getCondutor() + "'")
                        .append(" atualizado em " + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getDataUltimaAtualizacao())
                        .append(" que está em https://www.google.com/maps/search/?api=1&query=")
                        .append(listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLatitude() + "%2C" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLongitude());

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msgCompartilhar.toString());
                sendIntent.setType("text/plain");
                // Starts ACTION_SEND directly, without a chooser, so the system picks or asks for
                // the receiving app.
                view.getContext().startActivity(sendIntent);
            }
        });

        holder.iconeDirections.setTag(adapterPosition);
        holder.iconeDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A missing location arrives as the literal text "null" in the latitude field;
                    // that case shows a toast instead of opening navigation.
                    if(listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLatitude().equals("null")){
                        Toast.makeText(view.getContext(), "Veículo sem atualização de localização.", Toast.LENGTH_LONG).show();
                    }else{
                        String url;

                        Log.d("Valor=", "Carregando Directions => "+Constantes.DIRECTIONS);

                        // Constantes.DIRECTIONS picks the navigation service: the value "WAZE"
                        // builds a Waze link, and any other value builds a Google Maps directions
                        // link. Both pass latitude and longitude separated by "%2C".
                        if(Constantes.DIRECTIONS.equals("WAZE")) {
                            url = "https://www.waze.com/ul?ll=" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLatitude() + "%2C" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLongitude() + "&navigate=yes";
                        }else{
                            url = "https://www.google.com/maps/dir/?api=1&destination=" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLatitude() + "%2C" + listaVeiculosFiltered.get(Integer.parseInt(view.getTag().toString())).getUltimaLongitude() + "&navigate=yes";
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    }
                } catch ( ActivityNotFoundException ex  ) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze" ) );
                    view.getContext().startActivity(intent2);
                }
            }
        });

        holder.btnAncoragem.setTag(adapterPosition);
        holder.btnAncoragem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.parseInt(view.getTag().toString());
                // Only one anchoring request can run at a time. The field is cleared in the task's
                // onPostExecute or onCancelled.
                if(mAlterarAncoragemTask != null){
                    Toast.makeText(view.getContext(), "Aguarde finalizar a solicitação de alteração de ancoragem.", Toast.LENGTH_LONG).show();
                    return;
                }
                mAlterarAncoragemTask = new AlterarAncoragemTask(view.getContext(), String.valueOf(listaVeiculosFiltered.get(position).getId()));
                mAlterarAncoragemTask.execute((Void) null);

                // The button is updated before the server answers, using the state before the
                // toggle: anything other than LIGADO now shows the "on" circle.
                if(listaVeiculosFiltered.get(position).getStatusAncoragem() != StatusAncoragem.LIGADO){
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_ligado, 0);
                    ((Button) view).setText("ANCORAGEM");
                }else{
                    ((Button) view).setText("ANCORAGEM");
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_desligado, 0);
                }

                // Flips the local state, LIGADO to DESLIGADO and anything else to LIGADO. The
                // server reply is only shown as a toast and does not change this flag.
                listaVeiculosFiltered.get(position).setStatusAncoragem((listaVeiculosFiltered.get(position).getStatusAncoragem() == StatusAncoragem.LIGADO) ? StatusAncoragem.DESLIGADO : StatusAncoragem.LIGADO);
            }
        });

        // Sets the button's circle from the stored state each time the row is bound, so recycled
        // rows match their vehicle.
        if(listaVeiculosFiltered.get(adapterPosition).getStatusAncoragem() == StatusAncoragem.LIGADO){
            holder.btnAncoragem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_ligado, 0);
            holder.btnAncoragem.setText("ANCORAGEM");
        }else{
            holder.btnAncoragem.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_desligado, 0);
            holder.btnAncoragem.setText("ANCORAGEM");
        }

        holder.btnAvisoVeiculoLigado.setTag(adapterPosition);
        holder.btnAvisoVeiculoLigado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = Integer.parseInt(view.getTag().toString());
                // Same single-request guard as anchoring, using the ignition-alert task field.
                if(mAlterarAlertaIgnicaoTask != null){
                    Toast.makeText(view.getContext(), "Aguarde finalizar a solicitação de alteração de alerta de ignição.", Toast.LENGTH_LONG).show();
                    return;
                }
                mAlterarAlertaIgnicaoTask = new AlterarAlertaIgnicaoTask(view.getContext(), String.valueOf(listaVeiculosFiltered.get(position).getId()));
                mAlterarAlertaIgnicaoTask.execute((Void) null);

                // As with anchoring, the icon changes before the reply, from the value before the
                // toggle below.
                if(!listaVeiculosFiltered.get(position).isAvisarVeiculoLigado()){
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_ligado, 0);
                    ((Button) view).setText("ALERTA IGNIÇÃO");
                }else{
                    ((Button) view).setText("ALERTA IGNIÇÃO");
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_desligado, 0);
                }

                listaVeiculosFiltered.get(position).setAvisarVeiculoLigado(!listaVeiculosFiltered.get(position).isAvisarVeiculoLigado());
            }
        });

        // Sets the alert button icon from the stored flag on each bind.
        if(listaVeiculosFiltered.get(adapterPosition).isAvisarVeiculoLigado()){
            holder.btnAvisoVeiculoLigado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_ligado, 0);
            holder.btnAvisoVeiculoLigado.setText("ALERTA IGNIÇÃO");
        }else{
            holder.btnAvisoVeiculoLigado.setText("ALERTA IGNIÇÃO");
            holder.btnAvisoVeiculoLigado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.circulo_desligado, 0);
        }

        // The color line is shown in upper case only when a color exists; otherwise it is hidden
        // but keeps its space.
        if(listaVeiculosFiltered.get(adapterPosition).getCorVeiculo() != null){
            holder.corVeiculo.setVisibility(View.VISIBLE);
            holder.corVeiculo.setText("Cor: "+listaVeiculosFiltered.get(adapterPosition).getCorVeiculo().toUpperCase());
        }else{
            holder.corVeiculo.setVisibility(View.INVISIBLE);
        }
        // Outdated vehicles get a button that contacts the central to schedule a check. It is GONE
        // otherwise, so it takes no space.
        if(listaVeiculosFiltered.get(adapterPosition).getDesatualizado()){
            holder.btnDesatualizado.setTag(adapterPosition);
            holder.btnDesatualizado.setVisibility(View.VISIBLE);
            holder.btnDesatualizado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = Integer.parseInt(view.getTag().toString());
                    Intent whatsApp = new Intent();
                    Uri uriUrl;
                    try {
                        // With a WhatsApp number set, opens a send link prefilled with the plate.
                        // A null number throws on purpose to reach the catch block, as does any
                        // failure to start the activity. The catch block opens the dialer with the
                        // central's phone number instead.
                        if(MainActivity.NUMERO_WHATSAPP_CENTRAL != null){
                            whatsApp = new Intent(Intent.ACTION_VIEW);
                            uriUrl = Uri.parse("http://api.whatsapp.com/send?phone=" + MainActivity.NUMERO_WHATSAPP_CENTRAL + "&text=Gostaria de agendar uma verificação do veículo "+ listaVeiculosFiltered.get(position).getPlaca());
                            whatsApp.setData(uriUrl);
                            view.getContext().startActivity(whatsApp);
                        }else{
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        uriUrl = Uri.parse("tel:"+MainActivity.NUMERO_TELEFONE_CENTRAL);
                        whatsApp = new Intent(Intent.ACTION_DIAL, uriUrl);
                        view.getContext().startActivity(whatsApp);
                    }
                }
            });
        }else{
            holder.btnDesatualizado.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * ViewHolder - parte da mágica de setar um view para cada linha da lista recycler view
     */
    public static class VeiculoViewHolder extends RecyclerView.ViewHolder {

        CardView cv;
        TextView placa;
        TextView dadosVeiculo;
        TextView condutor;
        TextView velocidadeTempoParado;
        TextView dataHoraAtualizacao;
        TextView localizacao;
        ImageView iconeVelocidadeTempoParado;
        ImageView iconeIgnicao;
        ImageView iconeBloqueio;
        ImageView iconeSaida2;
        ImageView iconeSaida3;
        ImageView iconeStatusGPRS;
        ImageView iconeCompartilhar;
        ImageView iconeDirections;
        Button btnAncoragem;
        Button btnAvisoVeiculoLigado;
        TextView ultimoKM;
        TextView corVeiculo;
        Button btnDesatualizado;

        /**
         * Looks up each child view once per inflated row, so binding only sets values. Some field
         * names differ from their ids: iconeSaida2 is imageAtuador1, iconeSaida3 is imageAtuador2,
         * and iconeDirections is imgCompartilhar2.
         */
        public VeiculoViewHolder(View v) {
            super(v);
            cv = (CardView)v.findViewById(R.id.cv);
            placa = (TextView)v.findViewById(R.id.tvPlacaCard);
            dadosVeiculo = (TextView)v.findViewById(R.id.tvDadosVeiculoCard);
            condutor = (TextView)v.findViewById(R.id.tvCondutorCard);
            velocidadeTempoParado = (TextView)v.findViewById(R.id.tvVelocidadeTempoParadoCard);
            dataHoraAtualizacao = (TextView)v.findViewById(R.id.tvDataHoraAtualizacaoCard);
            localizacao = (TextView)v.findViewById(R.id.tvLocalizacaoCard);
            iconeVelocidadeTempoParado = (ImageView)v.findViewById(R.id.icon_velocidade_tempo_parado);
            iconeIgnicao = (ImageView) v.findViewById(R.id.imageIginicao);
            iconeBloqueio = (ImageView) v.findViewById(R.id.imageBloqueio);
            iconeSaida2 = (ImageView) v.findViewById(R.id.imageAtuador1);
            iconeSaida3 = (ImageView) v.findViewById(R.id.imageAtuador2);
            iconeStatusGPRS = (ImageView) v.findViewById(R.id.imageGPRS);
            iconeCompartilhar = (ImageView) v.findViewById(R.id.imgCompartilhar);
            iconeDirections = (ImageView) v.findViewById(R.id.imgCompartilhar2);
            btnAncoragem = (Button) v.findViewById(R.id.btnAncoragem);
            btnAvisoVeiculoLigado = (Button) v.findViewById(R.id.btnAvisoVeiculoLigado);
            ultimoKM = (TextView)v.findViewById(R.id.tvKMCard);
            corVeiculo = (TextView)v.findViewById(R.id.tvCorVeiculoCard);
            btnDesatualizado = (Button) v.findViewById(R.id.btnVeiculoDesatualizado);
        }
    }

    /**
     * Sends one module command for a vehicle by form POST to EnviarComandoModulo and shows the
     * server's message in an indefinite Snackbar with an OK action. It is used for lock, unlock
     * and both actuators.
     */
    public class EnviarComandoTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String idVeiculo;
        private String senhaBloqueio;
        private String mensagem = "";
        private String comando = "";

        /**
         * senhaBloqueio is the typed password for lock commands and null for actuator commands.
         */
        EnviarComandoTask(Context context, String idVeiculo, String senhaBloqueio, String comando) {
            this.context = context;
            this.idVeiculo = idVeiculo;
            this.senhaBloqueio = senhaBloqueio;
            this.comando = comando;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Faz acoes como acessar rede
            HttpPost httpost = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/EnviarComandoModulo");
            // The constructor argument only sets initial capacity; the list grows to hold the four
            // pairs added below.
            List nameValuePairs = new ArrayList(3);
            nameValuePairs.add(new BasicNameValuePair("idVeiculo", this.idVeiculo));
            nameValuePairs.add(new BasicNameValuePair("senhaContato", this.senhaBloqueio));
            nameValuePairs.add(new BasicNameValuePair("comando", this.comando));
            // Each command is tagged with a fixed origin value, so the server receives four form
            // fields.
            nameValuePairs.add(new BasicNameValuePair("origemComando", "Mobile-Android"));

            try {
                // UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
                // body.
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = HTTPFachada.getHttpClient().execute(httpost);
                String xml = EntityUtils.toString(httpResponse.getEntity());

                // The XML reply is parsed into a DOM Document by Util.convertStringToDocument.
                // Only direct children of the root element are checked below.
                Document document = Util.convertStringToDocument(xml);
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                if(nodeList != null) {
                    Element element;
                    int itens = nodeList.getLength();
                    for (int i = 0; i < itens; i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) nodeList.item(i);

                            // Any element whose name contains "mensagem" sets the message; if
                            // several match, the last one wins. If none matches, mensagem stays ""
                            // and the method still returns true.
                            if (element.getNodeName().contains("mensagem")) {
                                this.mensagem = element.getTextContent();
                            }
                        }
                    }
                }
                return true;
            } catch (ConnectException e1) {
                // All three catch blocks set the same fixed message and return false. Any
                // exception, including a parse failure, is reported as no connection.
                this.mensagem = "Sem conexão com o servidor";
                e1.printStackTrace();
            } catch (UnknownHostException e2) {
                this.mensagem = "Sem conexão com o servidor";
                e2.printStackTrace();
            } catch (Exception e3) {
                this.mensagem = "Sem conexão com o servidor";
                e3.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new command can be tracked even if showing the Snackbar fails.
            mEnviarComandoTask = null;

            // The Snackbar is shown whether success is true or false, because mensagem already
            // holds either the server text or the failure text.
            final Snackbar snackbar = Snackbar.make(recyclerView, mensagem, Snackbar.LENGTH_INDEFINITE);

            // Messages longer than 50 characters, such as a 70-character server reply, may wrap to
            // up to five lines instead of the Snackbar's default limit.
            if (mensagem.length() > 50) {
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setMaxLines(5);
            }

            snackbar.setActionTextColor(Color.parseColor("#BB4444"));
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }

        @Override
        protected void onCancelled() {
            // Resetting on cancel keeps the field from pointing to a task that will never finish.
            mEnviarComandoTask = null;
        }
    }

    /**
     * Toggles anchoring for one vehicle by POST to AlterarAncoragem with only idVeiculo. The
     * server decides the new state, and the adapter's local toggle happens separately in the click
     * handler.
     */
    public class AlterarAncoragemTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String idVeiculo;
        private String mensagem = "";

        AlterarAncoragemTask(Context context, String idVeiculo) {
            this.context = context;
            this.idVeiculo = idVeiculo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Faz acoes como acessar rede
            HttpPost httpost = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/AlterarAncoragem");
            // Capacity 1 matches the single idVeiculo pair sent.
            List nameValuePairs = new ArrayList(1);
            nameValuePairs.add(new BasicNameValuePair("idVeiculo", this.idVeiculo));

            try {
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = HTTPFachada.getHttpClient().execute(httpost);
                String xml = EntityUtils.toString(httpResponse.getEntity());

                Document document = Util.convertStringToDocument(xml);
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                if(nodeList != null) {
                    Element element;
                    int itens = nodeList.getLength();
                    for (int i = 0; i < itens; i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) nodeList.item(i);

                            // Same reply handling as the command task: the last child element
                            // whose name contains "mensagem" sets the toast text.
                            if (element.getNodeName().contains("mensagem")) {
                                this.mensagem = element.getTextContent();
                            }
                        }
                    }
                }
                return true;
            } catch (ConnectException e1) {
                // Every failure becomes the same fixed message and a false result.
                this.mensagem = "Sem conexão com o servidor";
                e1.printStackTrace();
            } catch (UnknownHostException e2) {
                this.mensagem = "Sem conexão com o servidor";
                e2.printStackTrace();
            } catch (Exception e3) {
                this.mensagem = "Sem conexão com o servidor";
                e3.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field re-enables the anchoring button's guard. The toast uses the
            // context passed to the task, not the adapter's.
            mAlterarAncoragemTask = null;
            Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
            mAlterarAncoragemTask = null;
        }
    }

    /**
     * Toggles the ignition-on alert for one vehicle by POST to AlterarAvisoIgnicaoLigada. Request,
     * reply parsing and toast follow AlterarAncoragemTask exactly.
     */
    public class AlterarAlertaIgnicaoTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private String idVeiculo;
        private String mensagem = "";

        AlterarAlertaIgnicaoTask(Context context, String idVeiculo) {
            this.context = context;
            this.idVeiculo = idVeiculo;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            //Faz acoes como acessar rede
            HttpPost httpost = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/AlterarAvisoIgnicaoLigada");
            // Only idVeiculo is sent; the server toggles the alert itself.
            List nameValuePairs = new ArrayList(1);
            nameValuePairs.add(new BasicNameValuePair("idVeiculo", this.idVeiculo));

            try {
                httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = HTTPFachada.getHttpClient().execute(httpost);
                String xml = EntityUtils.toString(httpResponse.getEntity());

                Document document = Util.convertStringToDocument(xml);
                NodeList nodeList = document.getDocumentElement().getChildNodes();
                if(nodeList != null) {
                    Element element;
                    int itens = nodeList.getLength();
                    for (int i = 0; i < itens; i++) {
                        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            element = (Element) nodeList.item(i);

                            // The last direct child element whose name contains "mensagem"
                            // supplies the text for the toast.
                            if (element.getNodeName().contains("mensagem")) {
                                this.mensagem = element.getTextContent();
                            }
                        }
                    }
                }
                return true;
            } catch (ConnectException e1) {
                // Connection, host and any other failure all produce the same message and a false
                // result.
                this.mensagem = "Sem conexão com o servidor";
                e1.printStackTrace();
            } catch (UnknownHostException e2) {
                this.mensagem = "Sem conexão com o servidor";
                e2.printStackTrace();
            } catch (Exception e3) {
                this.mensagem = "Sem conexão com o servidor";
                e3.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets the alert button accept a new request.
            mAlterarAlertaIgnicaoTask = null;
            Toast.makeText(context, mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
            // Cancelling also releases the guard, so the button does not stay blocked.
            mAlterarAlertaIgnicaoTask = null;
        }
    }
}

/*
 * Renders a route summary: five summary text views, then a table with one row per tracking point.
 * Each point row is followed by a row holding either the point's PoI description or an address
 * that is filled in later. A caller first passes the data through setResumo and then calls
 * atualizarDadosResumo, which draws only once onCreateView has bound the views; before that the
 * call does nothing. Each point without a PoI description starts an EncontrarEnderecoResumoTask,
 * which fetches an address over HTTP on a background thread. The task writes the result into both
 * the RastreamentoVO and the placeholder cell, so later redraws reuse the stored address without
 * another request.
 */
package com.belvivex.rastreamento.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.vo.RastreamentoVO;
import com.belvivex.rastreamento.vo.ResumoPercursoVO;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class ResumoPercursoFragment extends Fragment {

    /**
     * Summary being shown; while it is null, atualizarDadosResumo shows dashes instead of data.
     */
    private ResumoPercursoVO resumo;

    /**
     * Bound in onCreateView; atualizarDadosResumo treats a non-null tvDistanciaPercorrida as proof
     * that all these views and the table exist.
     */
    private TextView tvDistanciaPercorrida, tvVelocidadeMaxima, tvVelocidadeMedia,
            tvConsumo, tvHorimetroCalculado;

    /**
     * Receives the header rows, the rows for each point and the separators; it is cleared at the
     * start of every redraw so rows never pile up.
     */
    private TableLayout tabelaRastreamento;

    /**
     * Only stores the reference; nothing is redrawn until atualizarDadosResumo runs.
     */
    public void setResumo(ResumoPercursoVO resumo) {
        this.resumo = resumo;
    }

    /**
     * Builds one uniformly styled cell (white, size 11, centred, 2 px side padding) so every
     * column of the table looks alike.
     */
    private TextView criarCelula(String texto) {
        TextView tv = new TextView(getContext());
        tv.setText(texto);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(11);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(2, 0, 2, 0);
        return tv;
    }

    /**
     * Picks the icon by string comparison: ignicao equal to DESLIGADO gives the off icon,
     * otherwise a speed of exactly "0" gives the parked icon, otherwise the moving icon.
     */
    private ImageView getImagemIgnicao(RastreamentoVO rastro) {
        ImageView img = new ImageView(getContext());

        if(rastro.getIgnicao().equals("DESLIGADO")) {
            img.setImageResource(R.drawable.ignicao_desligado);
        }
        else {
            if(rastro.getVelocidadeAtual().equals("0")) {
                img.setImageResource(R.drawable.ignicao_ligado_parado);
            }
            else {
                img.setImageResource(R.drawable.ignicao_ligado);
            }
        }
        img.setPadding(2, 0, 2, 0);
        return img;
    }

    /**
     * Clears the table, then adds a date row spanning all columns and a five-cell header row whose
     * blank third cell sits above the ignition icon column.
     */
    private void criarCabecalhoTabelaRastreamento() {
        tabelaRastreamento.removeAllViews();

        TableRow row1 = new TableRow(getContext());

        TextView tvData = new TextView(getContext());
        tvData.setText(Html.fromHtml("Data: <b> "+resumo.getDataResumo()+"</b>"));
        tvData.setTextColor(Color.WHITE);
        tvData.setTextSize(11);
        tvData.setGravity(Gravity.LEFT);

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        // Span 5 matches the five cells of each point row, so the date stretches across the whole
        // table.
        params.span = 5;
        params.weight = 1;
        params.leftMargin = 10;
        tvData.setLayoutParams(params);

        row1.addView(tvData);
        tabelaRastreamento.addView(row1);

        TableRow row2 = new TableRow(getContext());
        row2.addView(criarCelula("#"));
        row2.addView(criarCelula(getString(R.string.lbl_resumo_tabela_hora)));
        row2.addView(criarCelula(""));
        row2.addView(criarCelula(getString(R.string.lbl_resumo_tabela_informacoes)));
        row2.addView(criarCelula(getString(R.string.lbl_resumo_tabela_condutor)));

        tabelaRastreamento.addView(row2);
        adicionarSeparador();
    }

    /**
     * Adds a full-width row with a placeholder text, then starts the lookup task that replaces
     * that text when it finishes; the task holds this TextView until then.
     */
    private void addLinhaRastreamentoEndereco(RastreamentoVO rastro) {
        TableRow row = new TableRow(getContext());
        TextView tv = criarCelula("Localizando ...");
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = 5;
        tv.setLayoutParams(params);
        row.addView(tv);
        tabelaRastreamento.addView(row);

        // The request runs on AsyncTask's background thread, and its result is applied to the cell
        // on the main thread in onPostExecute.
        new EncontrarEnderecoResumoTask(getActivity().getApplicationContext(), rastro, tv).execute((Void) null);
    }

    /**
     * Adiciona uma linha na tabela de linhas de rastreamento
     * @param rastro
     * @param posicao
     */
    private void addLinhaRastreamento(RastreamentoVO rastro, int posicao) {

        // Cells are position, GPS hour, ignition icon, a status cell and driver; the status branch
        // mirrors getImagemIgnicao, so the text always agrees with the icon.
        TableRow row = new TableRow(getContext());
        row.addView(criarCelula(String.valueOf(posicao)));
        row.addView(criarCelula(rastro.getHoraGPS()));

        // The icon is added at 25 by 25 so it fits the small text rows.
        row.addView(getImagemIgnicao(rastro), 25, 25);

        if(rastro.getIgnicao().equals("DESLIGADO")) {
            // Ignition off, or on with speed "0", shows the stopped time; any other speed shows
            // the value followed by Km/h.
            row.addView(criarCelula(rastro.getTempoParado()));
        }
        else {
            if(rastro.getVelocidadeAtual().equals("0")) {
                row.addView(criarCelula(rastro.getTempoParado()));
            }
            else {
                row.addView(criarCelula(rastro.getVelocidadeAtual()+" Km/h"));
            }
        }
        row.addView(criarCelula(rastro.getCondutor()));

        tabelaRastreamento.addView(row);

        // A non-empty PoI description is shown directly; only points without one trigger a network
        // address lookup.
        if(rastro.getDescricaoPoI() != null && !rastro.getDescricaoPoI().isEmpty()) {
            TableRow row2 = new TableRow(getContext());
            TextView tv = criarCelula(rastro.getDescricaoPoI());

            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.span = 5;
            tv.setLayoutParams(params);

            row2.addView(tv);
            tabelaRastreamento.addView(row2);
        }
        else {
            addLinhaRastreamentoEndereco(rastro);
        }

        // Every point ends with a separator, so each point takes three table rows.
        adicionarSeparador();
    }

    /**
     * The separator is a 1 px high grey cell spanning the five columns, inside a row with a 2 px
     * bottom margin.
     */
    private void adicionarSeparador() {
        TableRow row = new TableRow(getContext());

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 2);
        row.setLayoutParams(params);
        TextView tv_linha = new TextView(getContext());
        TableRow.LayoutParams p = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        p.span = 5;
        tv_linha.setLayoutParams(p);

        tv_linha.setBackgroundColor(Color.parseColor("#d9d9d9"));
        tv_linha.setHeight(1);
        row.addView(tv_linha);
        tabelaRastreamento.addView(row, params);
    }

    /**
     * Draws only when the summary, the views and a non-empty point list all exist. For example, a
     * summary with three points yields the date row, header and separator, then three groups
     * numbered 1 to 3. In every other case where the views exist, it clears the table and shows
     * dashes.
     */
    public void atualizarDadosResumo() {

        if(resumo != null && tvDistanciaPercorrida != null &&
                resumo.getListaRastreamento() != null && resumo.getListaRastreamento().size() > 0) {

            tvDistanciaPercorrida.setText(resumo.getDistanciaPercorrida());
            tvVelocidadeMaxima.setText(resumo.getVelocidadeMaxima());
            tvVelocidadeMedia.setText(resumo.getVelocidadeMedia());
            tvConsumo.setText(resumo.getConsumo());
            tvHorimetroCalculado.setText(resumo.getHorimetroCalculado());

            if(resumo.getListaRastreamento() != null && resumo.getListaRastreamento().size() > 0) {
                criarCabecalhoTabelaRastreamento();
                // Displayed positions start at 1, not 0.
                int index = 1;
                for (RastreamentoVO r : resumo.getListaRastreamento()) {
                    addLinhaRastreamento(r, index);
                    index++;
                }
                tabelaRastreamento.setVisibility(View.VISIBLE);
            } else {
                tabelaRastreamento.setVisibility(View.GONE);
            }
        } else {
            // When the views do not exist yet there is nothing to clear, so the call is skipped
            // and must be repeated after onCreateView.
            if(tvDistanciaPercorrida != null) {
                tabelaRastreamento.removeAllViews();

                tvDistanciaPercorrida.setText("-");
                tvVelocidadeMaxima.setText("-");
                tvVelocidadeMedia.setText("-");
                tvConsumo.setText("-");
                tvHorimetroCalculado.setText("-");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_resumo_percurso, container, false);

        tvDistanciaPercorrida = (TextView) v.findViewById(R.id.tvResumoDistanciaPercorrida);
        tvVelocidadeMaxima = (TextView) v.findViewById(R.id.tvResumoVelocidadeMaxima);
        tvVelocidadeMedia = (TextView) v.findViewById(R.id.tvResumoVelocidadeMedia);
        tvConsumo = (TextView) v.findViewById(R.id.tvResumoConsumo);
        tvHorimetroCalculado = (TextView) v.findViewById(R.id.tvResumoHorimetroCalculado);

        // Binding this table and the text fields above is what lets atualizarDadosResumo draw.
        tabelaRastreamento = (TableLayout) v.findViewById(R.id.tblResumoParadas);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(">>FRAGMENTO<<", "RESUMIDO");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(">>FRAGMENTO<<", "DESTRUIDO");
    }

    /**
     * Resolves one point's address off the main thread and writes it into the given cell. As a
     * non-static inner class, it keeps a reference to the fragment while it runs.
     */
    public class EncontrarEnderecoResumoTask extends AsyncTask<Void, Void, Boolean> {
        private RastreamentoVO rastro;
        private String endereco;
        private Context context;

        private TextView tv;

        EncontrarEnderecoResumoTask(Context context, RastreamentoVO rastro, TextView tv) {
            this.rastro = rastro;
            this.tv = tv;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // True means the address was already known or was built from the response; false means
            // the response had no address object or the request or parsing threw.
            Boolean sucesso = false;

            // An address stored by an earlier run skips the request; onPostExecute then simply
            // shows it.
            if(rastro.getEndereco() != null && rastro.getEndereco().length() != 0) {
                return true;
            }

            try {
                // Latitude and longitude are URL-encoded as UTF-8 and appended to the base URL
                // from Constantes, together with address details and the Portuguese language.
                HttpGet httpGet = new HttpGet(Constantes.ENDERECO_SERVIDOR_NOMINATIM+
                        "&addressdetails=1&accept-language=pt&lat="+URLEncoder.encode(rastro.getLatitude(), "UTF-8")+
                        "&lon="+URLEncoder.encode(rastro.getLongitude(), "UTF-8"));
                // The call is a blocking request on the shared client from HTTPFachada, which is
                // why it must stay in doInBackground.
                HttpResponse response = HTTPFachada.getHttpClient().execute(httpGet);

                // The whole body is read as a string and parsed; a body that is not JSON throws
                // and falls into the generic catch below.
                JSONObject jsonEndereco = new JSONObject(EntityUtils.toString(response.getEntity()));

                // Without an address object, sucesso stays false, and the cell gets the
                // unknown-address text.
                if(jsonEndereco.has("address")) {
                    // Present fields are joined in this fixed order, separated by commas, with
                    // absent fields skipped; for example, only road and city gives "road, city".
                    // If none are present, endereco stays empty but sucesso is still set true.
                    endereco = "";
                    JSONObject jAddress = jsonEndereco.getJSONObject("address");

                    if(jAddress.has("road"))
                        endereco += jAddress.getString("road");

                    if(jAddress.has("residential"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("residential");

                    if(jAddress.has("town"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("town");

                    if(jAddress.has("suburb"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("suburb");

                    if(jAddress.has("village"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("village");

                    if(jAddress.has("city"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("city");

                    if(jAddress.has("state"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("state");

                    if(jAddress.has("postcode"))
                        endereco += (endereco.isEmpty() ? "" : ", ")+jAddress.getString("postcode");

                    sucesso = true;
                }

            }
            catch (ConnectException e) {
                // All three handlers do the same thing: print the trace, report failure and clear
                // any partly built address.
                e.printStackTrace();
                sucesso = false;
                endereco = null;
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
                sucesso = false;
                endereco = null;
            }
            catch(Exception e) {
                e.printStackTrace();
                sucesso = false;
                endereco = null;
            }

            return sucesso;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure the fixed unknown-address text is stored in the point, so later redraws
            // find a non-empty address and skip the request.
            if (!success) {
                rastro.setEndereco("Endereço desconhecido");
                tv.setText(rastro.getEndereco());
            } else {
                // This branch covers the early return in doInBackground, where the point already
                // had an address.
                if(rastro.getEndereco() != null && rastro.getEndereco().length() > 0) {
                    tv.setText(rastro.getEndereco());
                }
                else {
                    // An empty endereco is stored and shown as a blank cell; because it is empty,
                    // the next redraw requests the address again.
                    if(endereco != null ) {
                        rastro.setEndereco(endereco);
                        tv.setText(rastro.getEndereco());
                    }
                    else {
                        rastro.setEndereco("Endereço desconhecido");
                        tv.setText(rastro.getEndereco());
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled lookup also marks the point as unknown, so the cell never keeps its
            // placeholder.
            rastro.setEndereco("Endereço desconhecido");
            tv.setText(rastro.getEndereco());
        }
    }
}

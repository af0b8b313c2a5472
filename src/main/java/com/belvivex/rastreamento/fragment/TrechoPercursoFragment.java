/*
 * Shows a route summary from a ResumoPercursoVO as a table, and lets the user jump from any stop
 * to its map or its single segment. setResumo and onCreateView must both have run before
 * atualizarDadosResumo can fill the table; otherwise it returns early. For each summary line it
 * adds four rows (start, end, distance, buttons) and a separator. Each address cell starts as a
 * placeholder that an EncontrarEnderecoResumoTask fills in later, by reverse geocoding over HTTP
 * or from the address already cached on the LinhaResumoVO. The MAPA and TRECHO buttons write the
 * selected segment index and a display flag into the shared resumo, then switch the parent's tab
 * bar to its first tab.
 */
package com.belvivex.rastreamento.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.LinhaResumoVO;
import com.belvivex.rastreamento.vo.ResumoPercursoVO;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class TrechoPercursoFragment extends Fragment {

    /**
     * Set only in onCreateView, so it is null until the view exists, and atualizarDadosResumo does
     * nothing while it is null.
     */
    private TableLayout tabelaResumo;
    /**
     * Shared with the button click handlers, which write the selected segment and display mode
     * back into this object.
     */
    private ResumoPercursoVO resumo;

    /**
     * Only stores the reference; the table is not redrawn until atualizarDadosResumo is called.
     */
    public void setResumo(ResumoPercursoVO resumo) {
        this.resumo = resumo;
    }

    /**
     * The colour goes into a font tag inside bold markup, so the span colour from Html.fromHtml
     * replaces the white text colour set below for this text.
     */
    private TextView criarCelulaComCor(String texto, String cor){
        TextView textView = new TextView(getContext());
        textView.setText(Html.fromHtml("<b>"+ "<font color="+cor+">"+ texto+"</font>"+"</b>"));
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(2,0,2,0);
        return textView;
    }

    /**
     * Start times use one fixed colour and end times (criarCelulaHoraFim) another, so the two rows
     * of a stop look different.
     */
    private TextView criarCelulaHoraInicio(String texto){
        return criarCelulaComCor(texto, "#17d0b7");
    }

    private TextView criarCelulaHoraFim(String texto){
        return criarCelulaComCor(texto, "#f97f6c");
    }

    /**
     * Plain white cell with the same size, centring and padding as the coloured cells, so columns
     * line up.
     */
    private TextView criarCelula(String texto){
        TextView textView = new TextView(getContext());
        textView.setText(texto);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(2,0,2,0);
        return textView;
    }

    public void atualizarDadosResumo(){
        // If there is no table, nothing happens. If the tracking list is null or empty, existing
        // rows are removed and the table is hidden.
        if (tabelaResumo == null || resumo == null || resumo.getListaRastreamento() == null || resumo.getListaRastreamento().size() <= 0) {
            if (tabelaResumo != null) {
                tabelaResumo.removeAllViews();
                tabelaResumo.setVisibility(View.GONE);
            }
            return;
        }
        // With tracking data but no summary lines, the table is hidden but its current rows are
        // not removed.
        if (resumo.getListaLinhasResumo() == null || resumo.getListaLinhasResumo().size() <= 0){
            tabelaResumo.setVisibility(View.GONE);
            return;
        }

        // The header removes all previous rows first, so each call rebuilds the table instead of
        // appending to it.
        criarCabecalhoTabelaResumo();
        // The visible numbering starts at 1; addLinhaResumo turns it into a zero-based index for
        // the buttons.
        int i = 1;
        for(LinhaResumoVO linhaResumoVO : resumo.getListaLinhasResumo()){
            addLinhaResumo(linhaResumoVO, i);
            i++;
        }

        tabelaResumo.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_trecho_percurso, container, false);
        tabelaResumo = view.findViewById(R.id.tblResumoParadas);
        return view;
    }

    /**
     * Values below 1000 are shown as whole metres, and larger ones are divided by 1000 as Km. For
     * example, 850 gives "850 m" and 2500 passes 2.5 to Util.formatarNumero.
     */
    private TextView criarCelulaResumoDistancia(long distancia){
        TextView tv = new TextView(getContext());
        if (distancia < 1000) tv.setText(Html.fromHtml("Distância: <b>" + distancia + " m </b>"));
        else tv.setText(Html.fromHtml( "Distância: <b>" + Util.formatarNumero(distancia / 1000d) + " Km</b>"));
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(11);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        // A span of 3 covers the three columns set up by the header (#, HORA, ENDEREÇO).
        layoutParams.span = 3;
        layoutParams.weight = 1.0f;

        tv.setLayoutParams(layoutParams);
        return tv;
    }

    private Button criarCelulaLinkMapa(final int indice){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is false here, so the map tab gets the selected index for the full
                // route. The cast needs the parent fragment to be a TabsPercursoFragment, or the
                // click throws.
                resumo.setIndiceTrechoSelecionado(indice);
                resumo.setExibirSohTrecho(false);
                ((TabsPercursoFragment) getParentFragment()).getTabLayout().getTabAt(0).select();
            }
        };

        Button buttonLinkMapa = new Button(getContext());
        buttonLinkMapa.setText("MAPA");
        buttonLinkMapa.setTextSize(10);
        buttonLinkMapa.setClickable(true);
        buttonLinkMapa.setOnClickListener(onClickListener);
        buttonLinkMapa.setPadding(1, 1, 1, 1);
        return buttonLinkMapa;
    }

    private Button criarCelulaLinkTrecho(final int indice){
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the MAPA handler except the flag is true, asking the first tab to show
                // only the chosen segment.
                resumo.setIndiceTrechoSelecionado(indice);
                resumo.setExibirSohTrecho(true);
                ((TabsPercursoFragment) getParentFragment()).getTabLayout().getTabAt(0).select();
            }
        };

        Button buttonLinkTrecho = new Button(getContext());
        buttonLinkTrecho.setText("TRECHO");
        buttonLinkTrecho.setTextSize(10);
        buttonLinkTrecho.setClickable(true);
        buttonLinkTrecho.setOnClickListener(onClickListener);
        buttonLinkTrecho.setPadding(1, 1, 1, 1);
        return buttonLinkTrecho;
    }

    private void criarCabecalhoTabelaResumo(){
        tabelaResumo.removeAllViews();
        TableRow tableRow1 = new TableRow(getContext());

        TextView tv1 = new TextView(getContext());
        // Converts the stop duration from milliseconds to whole minutes using integer division.
        // For example, 300000 / 1000 / 60 = 5, and any seconds left over are dropped.
        tv1.setText(Html.fromHtml("Data: <b> " + resumo.getDataResumo() + "</b> - " +
                "Tempo da Parada: <b>" + Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS/1000/60 + " minutos </b>"));
        tv1.setTextColor(Color.WHITE);
        tv1.setTextSize(11);
        tv1.setGravity(Gravity.LEFT);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 3;
        layoutParams.weight = 1.0f;
        tv1.setLayoutParams(layoutParams);

        tableRow1.addView(tv1);
        tabelaResumo.addView(tableRow1);

        TableRow tableRow2 = new TableRow(getContext());

        tableRow2.addView(criarCelula("#"));
        tableRow2.addView(criarCelula("HORA"));
        tableRow2.addView(criarCelula("ENDEREÇO"));

        tabelaResumo.addView(tableRow2);
    }

    /**
     * Each line adds four table rows and then a separator. Row 1 holds the number, start time and
     * start address; row 2 the end time and end address; row 3 the distance; row 4 the buttons.
     */
    private void addLinhaResumo(LinhaResumoVO linhaResumoVO, int indice){
        TableRow tableRow1 = new TableRow(getContext());

        tableRow1.addView(criarCelula(String.valueOf(indice) + ")"));
        tableRow1.addView(criarCelulaHoraInicio(linhaResumoVO.getHoraInicio()));
        tableRow1.addView(addEndereco(linhaResumoVO, true));

        tabelaResumo.addView(tableRow1);

        TableRow tableRow2 = new TableRow(getContext());

        tableRow2.addView(criarCelula(""));

        // A line with no end time shows dashes and starts no address lookup for the end point.
        if (linhaResumoVO.getHoraFim() == null) {
            tableRow2.addView(criarCelulaHoraFim( "-" ));
            tableRow2.addView(criarCelula("-"));
        } else {
            tableRow2.addView(criarCelulaHoraFim( linhaResumoVO.getHoraFim() ));
            tableRow2.addView(addEndereco(linhaResumoVO, false));
        }

        tabelaResumo.addView(tableRow2);

        TableRow tableRow3 = new TableRow(getContext());
        tableRow3.addView(criarCelulaResumoDistancia(linhaResumoVO.getDistancia()));
        tabelaResumo.addView(tableRow3);

        TableRow tableRow4 = new TableRow(getContext());

        LinearLayout nestedTableRow = new LinearLayout(getContext());
        // The width is 10 pixels and the height is 30 dp converted to pixels for this context. The
        // layout params are the TableRow kind because the container sits directly in a table row.
        nestedTableRow.setLayoutParams(new TableRow.LayoutParams(10, Util.converterDpsToPixel(30, getContext())));
        nestedTableRow.setOrientation(LinearLayout.HORIZONTAL);
        nestedTableRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);

        // Converts the 1-based display number to a zero-based index, so the row shown as "1)"
        // selects segment 0.
        nestedTableRow.addView(criarCelulaLinkMapa(indice - 1));
        nestedTableRow.addView(criarCelulaLinkTrecho(indice - 1));

        // Two empty cells push the button container into the third (address) column.
        tableRow4.addView(criarCelula(""));
        tableRow4.addView(criarCelula(""));
        tableRow4.addView(nestedTableRow);


        tabelaResumo.addView(tableRow4);

        adicionarSeparador();
    }

    private TextView addEndereco(LinhaResumoVO linhaResumoVO, boolean inicio){
        // Returns at once with placeholder text. The task started below replaces it after the
        // lookup ends, which may be after the table is drawn.
        TextView tv = criarCelula("Localizando ...");
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
        layoutParams.span = 5;
        tv.setLayoutParams(layoutParams);

        // One task per address cell, each given the application context rather than the activity.
        new EncontrarEnderecoResumoTask(getActivity().getApplicationContext(), linhaResumoVO, tv, inicio).execute((Void) null);
        return tv;
    }

    private void adicionarSeparador(){
        TableRow tableRow = new TableRow(getContext());
        // The 2-pixel bottom margin plus the 1-pixel grey cell below make a thin dividing line
        // between lines.
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0,2);

        tableRow.setLayoutParams(params);

        TextView tv = new TextView(getContext());

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParams.span = 5;
        tv.setLayoutParams(layoutParams);

        tv.setBackgroundColor(Color.parseColor("#d9d9d9"));
        tv.setHeight(1);
        tableRow.addView(tv);

        tabelaResumo.addView(tableRow, params);
    }

    /**
     * An inner (non-static) task that resolves one address: the start point when inicio is true,
     * otherwise the end point. The result is written back into the LinhaResumoVO, so later
     * rebuilds reuse it instead of calling the server again.
     */
    public class EncontrarEnderecoResumoTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute. It stays null unless a
         * response with an "address" object was parsed, and any exception sets it back to null.
         */
        private String endereco;
        private LinhaResumoVO linha;
        private TextView tv;
        private Context context;
        private boolean inicio;

        EncontrarEnderecoResumoTask(Context context, LinhaResumoVO linha, TextView tv, boolean inicio) {
            this.linha = linha;
            this.tv = tv;
            this.context = context;
            this.inicio = inicio;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (inicio) {
                // A start address already cached on the line skips the network; returning true
                // lets onPostExecute show the cached text.
                if (linha.getEnderecoInicio() != null && linha.getEnderecoInicio().length() != 0) return true;
                try {
                    // The request adds addressdetails, a Portuguese language hint and the
                    // URL-encoded latitude and longitude strings to the base address from
                    // Constantes.
                    HttpGet httpGet = new HttpGet(Constantes.ENDERECO_SERVIDOR_NOMINATIM + "&addressdetails=1&accept-language=pt&lat=" + URLEncoder.encode(linha.getLatitudeInicio(), "UTF-8") + "&lon=" + URLEncoder.encode(linha.getLongitudeInicio(), "UTF-8"));
                    HttpResponse response = HTTPFachada.getHttpClient().execute(httpGet);
                    JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));

                    // A response without an "address" object counts as failure and ends up as
                    // "Endereço desconhecido".
                    if (jsonObject.has("address")) {
                        endereco = "";
                        jsonObject = jsonObject.getJSONObject("address");

                        // Parts are joined in a fixed order: road, residential, town, suburb,
                        // village, city, state, postcode. A ", " is added only once the text is
                        // non-empty, so a road "Rua A" with city "X" gives "Rua A, X", and a
                        // response with only a city gives just "X".
                        if (jsonObject.has("road")) endereco += jsonObject.getString("road");

                        if (jsonObject.has("residential")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("residential");

                        if (jsonObject.has("town")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("town");

                        if (jsonObject.has("suburb")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("suburb");

                        if (jsonObject.has("village")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("village");

                        if (jsonObject.has("city")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("city");

                        if (jsonObject.has("state")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("state");

                        if (jsonObject.has("postcode")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("postcode");

                    } else {
                        return false;
                    }
                } catch (ConnectException e) {
                    // The three catch blocks act the same way: log, clear endereco and report
                    // failure. Connection, DNS, encoding and JSON errors all end alike.
                    e.printStackTrace();
                    endereco = null;
                    return false;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    endereco = null;
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    endereco = null;
                    return false;
                }
                return true;
            } else {
                // The end-point branch repeats the start-point logic, using the end coordinates
                // and the cached enderecoFim.
                if (linha.getEnderecoFim() != null && linha.getEnderecoFim().length() != 0) return true;
                try {
                    HttpGet httpGet = new HttpGet(Constantes.ENDERECO_SERVIDOR_NOMINATIM + "&addressdetails=1&accept-language=pt&lat=" + URLEncoder.encode(linha.getLatitudeFim(), "UTF-8") + "&lon=" + URLEncoder.encode(linha.getLongitudeFim(), "UTF-8"));
                    HttpResponse response = HTTPFachada.getHttpClient().execute(httpGet);
                    JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));

                    if (jsonObject.has("address")) {
                        endereco = "";
                        jsonObject = jsonObject.getJSONObject("address");

                        if (jsonObject.has("road")) endereco += jsonObject.getString("road");

                        if (jsonObject.has("residential")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("residential");

                        if (jsonObject.has("town")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("town");

                        if (jsonObject.has("suburb")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("suburb");

                        if (jsonObject.has("village")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("village");

                        if (jsonObject.has("city")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("city");

                        if (jsonObject.has("state")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("state");

                        if (jsonObject.has("postcode")) endereco += (endereco.isEmpty() ? "" : ", ") + jsonObject.getString("postcode");
                    } else {
                        return false;
                    }
                } catch (ConnectException e) {
                    e.printStackTrace();
                    endereco = null;
                    return false;
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    endereco = null;
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    endereco = null;
                    return false;
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. If a cached address exists it is shown as is and nothing is
            // stored.
            if (success){
                if (inicio) {
                    if (linha.getEnderecoInicio() != null && linha.getEnderecoInicio().length() > 0) {
                        tv.setText(linha.getEnderecoInicio());
                        return;
                    }
                } else {
                    if (linha.getEnderecoFim() != null && linha.getEnderecoFim().length() > 0) {
                        tv.setText(linha.getEnderecoFim());
                        return;
                    }
                }

                // The response had an "address" object but none of the listed keys, so the text is
                // empty. The fallback is stored on the line like a real address.
                if (endereco == null || endereco.isEmpty()) {
                    if (inicio) {
                        linha.setEnderecoInicio("Endereço desconhecido");
                        tv.setText(linha.getEnderecoInicio());
                    } else {
                        linha.setEnderecoFim("Endereço desconhecido");
                        tv.setText(linha.getEnderecoFim());
                    }
                } else {
                    if (inicio){
                        linha.setEnderecoInicio(endereco);
                        tv.setText(linha.getEnderecoInicio());
                    } else {
                        linha.setEnderecoFim(endereco);
                        tv.setText(linha.getEnderecoFim());
                    }
                }
            } else {
                // After a failure the fallback text is cached too. Because it is non-empty, later
                // tasks for this line return early and never query the server again.
                if (inicio){
                    linha.setEnderecoInicio("Endereço desconhecido");
                    tv.setText(linha.getEnderecoInicio());
                } else {
                    linha.setEnderecoFim("Endereço desconhecido");
                    tv.setText(linha.getEnderecoFim());
                }
            }
        }

        /**
         * On cancellation the line gets the same "Endereço desconhecido" fallback as a failed
         * lookup, so the cell does not keep showing the placeholder.
         */
        @Override
        protected void onCancelled() {
            if (inicio) {
                linha.setEnderecoInicio("Endereço desconhecido");
                tv.setText(linha.getEnderecoInicio());
            } else {
                linha.setEnderecoFim("Endereço desconhecido");
                tv.setText(linha.getEnderecoFim());
            }
        }
    }

}

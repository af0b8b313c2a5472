/*
 * Lets a driver record a vehicle expense and posts it to the server as a form request.
 * onCreateView binds the form and fills the spinners from the vehicle, expense type, fuel type and
 * tank lists. It also starts a background task that refreshes the shared tank list that the tank
 * spinner's adapter wraps. The expense type spinner shows the fuel type field for external fueling
 * types and the tank field for internal ones, and gravarDespesa applies the same split when it
 * validates and builds the request. Saving runs in GravarDespesaTask, which shows the server reply
 * in a toast and clears the text fields on success, while the date and time dialogs write their
 * choices straight into the form buttons that gravarDespesa reads back.
 */
package com.belvivex.rastreamento.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.SpinnerTanquesCombustiveisArrayAdapter;
import com.belvivex.rastreamento.adapter.SpinnerTiposCombustiveisArrayAdapter;
import com.belvivex.rastreamento.adapter.SpinnerTiposDespesasArrayAdapter;
import com.belvivex.rastreamento.adapter.SpinnerVeiculosArrayAdapter;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.OrigemLogoff;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.TanqueCombustivelVO;
import com.belvivex.rastreamento.vo.TipoCombustivelVO;
import com.belvivex.rastreamento.vo.TipoDespesaVO;
import com.belvivex.rastreamento.vo.VeiculoVO;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the form widgets and data lists as fields because the listeners, the two AsyncTask inner
 * classes and gravarDespesa all read them after onCreateView has returned. setListaVeiculos must
 * be called before the view is created, since the vehicle adapter and gravarDespesa both index
 * into that list.
 */
public class DespesasFragment extends Fragment {

    /**
     * Index-aligned with the vehicle spinner: the selected spinner position is used directly as an
     * index into this list.
     */
    private List<VeiculoVO> listaVeiculos;
    /**
     * Filled in onCreateView from TipoDespesaVO.criarTipos(). Its getTipo() string decides which
     * extra fields are shown, validated and sent.
     */
    private List<TipoDespesaVO> listaTipoDespesas;
    private List<TipoCombustivelVO> listaTiposCombustivel;
    /**
     * Created up front and never reassigned, because the tank adapter keeps this same list object.
     * The refresh task clears and refills it in place and then notifies the adapter.
     */
    private List<TanqueCombustivelVO> listaTanquesCombustivel = new ArrayList<>();

    /**
     * Holds the running refresh task and is set back to null when that task finishes or is
     * cancelled.
     */
    private AtualizarTanquesCombustivelTask mAtualizarListaTanquesTask;
    private GravarDespesaTask mGravarDespesaTask;
    private Spinner cbVeiculos;
    private Spinner cbTiposDespesa;
    private Spinner cbTiposCombustivel;
    private TextView lblTipoCombustivel;
    private TextView lblTanqueCombustivel;
    private Spinner cbTanquesInternos;
    private SpinnerTanquesCombustiveisArrayAdapter adapterTanqueCombustivel;
    private Button btnGravar;
    private TextView tvNomeMotorista;
    private EditText tvNome;
    private EditText tvDescricao;
    private EditText tvNotaFiscal;
    private EditText tvQtd;
    private EditText tvValor;
    private EditText tvOdometro;
    private Button btnDataDespesa;
    private Button btnHoraDespesa;
    private ProgressDialog progressDialog;
    private Menu menuSuperior;
    private MenuItem conexaoItem;
    /**
     * Text shown in a toast when the connection icon is tapped. It stays null until
     * atualizarStatusConexao has run once with the menu in place.
     */
    private String textoStatusInternet;

    public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, so early calls are dropped
     * instead of touching a missing item. The work is posted to the UI thread, so callers on any
     * thread may use it, and invalidateOptionsMenu makes the action bar redraw with the new icon.
     */
    public void atualizarStatusConexao() {
        if (menuSuperior != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HTTPFachada.isConectado(getContext())) {
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_online));
                        textoStatusInternet = "Conectado com a Internet";
                    } else {
                        conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_offline));
                        textoStatusInternet = "Sem conexao com a Internet. Os dados dos ve\u00edculos podem estar desatualizados.";
                    }
                    getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and neither the connection icon
        // nor the exit item would appear.
        setHasOptionsMenu(true);
        // Casts the host to MainActivity, so this fragment only works inside that activity.
        ActionBar ab = ((MainActivity) getActivity()).getSupportActionBar();
        ab.setTitle(R.string.lbl_titulo_fragmento);
        ab.setSubtitle("Despesas");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_superior_despesa, menu);
        menuSuperior = menu;
        conexaoItem = menu.findItem(R.id.menu_superior_despesas_conexao);
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after the item lookup so that conexaoItem is set when the icon is changed.
        atualizarStatusConexao();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_superior_despesa_sair:
                sair();
                return true;

            case R.id.menu_superior_despesas_conexao:
                Toast.makeText(getActivity().getApplicationContext(), textoStatusInternet, Toast.LENGTH_LONG).show();
                // Returning false leaves the event unconsumed, so other handlers still receive it
                // after the toast.
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the login screen flagged as a manual exit and finishes the host activity, so back
     * navigation does not return to this form.
     */
    public void sair() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra(Constantes.SAIR_MANUAL, Boolean.TRUE);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Checks run in a fixed order, and the first failure shows its message and stops: connection,
     * date, name, quantity, value, odometer for external fueling, then tank for internal fueling.
     * For example, type AbastecimentoInterno with an empty odometer but a selected tank passes and
     * sends idTanqueCombustivel. AbastecimentoExternoCartao with an empty odometer stops at the
     * odometer toast.
     */
    public void gravarDespesa() {
        if (!HTTPFachada.isConectado(getContext())) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
            Log.d("gravarDespesa", "Sem conexao com a internet ");
            return;
        }

        // Assumes both spinners have a selection, since the selected position is used as an index
        // into the list each adapter was built on.
        VeiculoVO veiculo = listaVeiculos.get(cbVeiculos.getSelectedItemPosition());
        TipoDespesaVO tipoDespesa = listaTipoDespesas.get(cbTiposDespesa.getSelectedItemPosition());

        // Primeiro preciso obter a data
        String strDataDespesa = btnDataDespesa.getText().toString();

        // Precisa dizer a data antes de prosseguir
        if (strDataDespesa.toUpperCase().indexOf("ESCOLHA") != -1) {
            // Rejects the save while the button text, upper-cased, still contains ESCOLHA.
            // onCreateView overwrites the label with today's date, so the default form passes this
            // check.
            Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_button_data_despesa, Toast.LENGTH_LONG).show();
            return;
        }

        // Valida nome
        if (tvNome.getText().toString().length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_dialog_nome_despesa, Toast.LENGTH_LONG).show();
            return;
        }

        // Valida a quantidade
        if (tvQtd.getText().toString().length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_dialog_quantidade_despesa, Toast.LENGTH_LONG).show();
            return;
        }

        // These are emptiness checks only: quantidade and valor are sent exactly as typed, with no
        // numeric parsing here.
        if (tvValor.getText().toString().length() == 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_dialog_valor_despesa, Toast.LENGTH_LONG).show();
            return;
        }

        // Dependendo do tipo de despesa, precisa informar o hodometro
        String tipo = tipoDespesa.getTipo();
        // The odometer is optional for every expense type except the two external fueling types.
        if (tvOdometro.getText().toString().length() == 0) {
            if ((tipo.equals("AbastecimentoExternoCartao")) || (tipo.equals("AbastecimentoExternoAVista"))) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_dialog_odometro_despesa, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Valida tanque interno
        if (tipoDespesa.getTipo().equals("AbastecimentoInterno") ||
                tipoDespesa.getTipo().equals("AbastecimentoInternoCartao")) {
            // The spinner reports INVALID_POSITION when it has no items, for instance before the
            // tank refresh has filled the list, so an internal fueling expense cannot be saved
            // without a tank.
            if (cbTanquesInternos.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.lbl_dialog_tanque_interno_despesa, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Inicia o dialogo de progresso
        progressDialog.show();

        List<NameValuePair> nameValuePairs;
        nameValuePairs = new ArrayList<>(6);
        nameValuePairs.add(new BasicNameValuePair("outputFormat", "JSON"));
        nameValuePairs.add(new BasicNameValuePair("method", "Insert"));
        // The vehicle id and the condutor string are each sent under two keys, so both names reach
        // the server with the same value.
        nameValuePairs.add(new BasicNameValuePair("veiculo.id", String.valueOf(veiculo.getId())));
        nameValuePairs.add(new BasicNameValuePair("idVeiculo", String.valueOf(veiculo.getId())));
        nameValuePairs.add(new BasicNameValuePair("condutor", veiculo.getCondutor()));
        nameValuePairs.add(new BasicNameValuePair("idCliente", veiculo.getCondutor()));
        nameValuePairs.add(new BasicNameValuePair("tipo", tipoDespesa.getTipo()));
        // The date is sent as the epoch milliseconds of the Date parsed from the button's
        // day/month/year text. The time goes separately as the time button's text.
        nameValuePairs.add(new BasicNameValuePair("data", String.valueOf(Util.obterDateFromStringDDMMYYY(strDataDespesa).getTime())));
        nameValuePairs.add(new BasicNameValuePair("hora", btnHoraDespesa.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("nome", tvNome.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("descricao", tvDescricao.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("quantidade", tvQtd.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("valor", tvValor.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("odometro", tvOdometro.getText().toString()));
        nameValuePairs.add(new BasicNameValuePair("numeroNotaFiscal", tvNotaFiscal.getText().toString()));
        // Every expense saved from this screen is marked as a trip expense.
        nameValuePairs.add(new BasicNameValuePair("isDespesaViagem", "true"));

        // Only the two external fueling types add the fuel type id, read by the fuel type
        // spinner's position in listaTiposCombustivel.
        if ((tipo.equals("AbastecimentoExternoCartao")) || (tipo.equals("AbastecimentoExternoAVista"))) {
            TipoCombustivelVO tipoCombustivelVO = listaTiposCombustivel.get(cbTiposCombustivel.getSelectedItemPosition());
            nameValuePairs.add(new BasicNameValuePair("idTipoCombustivel", String.valueOf(tipoCombustivelVO.getId())));
        }

        if (tipoDespesa.getTipo().equals("AbastecimentoInternoCartao") ||
                tipoDespesa.getTipo().equals("AbastecimentoInterno")) {
            // The tank check above has already returned when the position is INVALID_POSITION, so
            // this index points at a real tank.
            TanqueCombustivelVO tanqueCombustivel = listaTanquesCombustivel.get(cbTanquesInternos.getSelectedItemPosition());
            nameValuePairs.add(new BasicNameValuePair("idTanqueCombustivel", String.valueOf(tanqueCombustivel.getId())));
        }

        // Dispara a tarefa
        mGravarDespesaTask = new GravarDespesaTask(getActivity().getApplicationContext(), nameValuePairs);
        // Passes the application context, which the task uses for its result toasts, and starts
        // the request off the UI thread.
        mGravarDespesaTask.execute((Void) null);

    }

    /**
     * Refreshes listaTanquesCombustivel from the server in the background. When offline it keeps
     * whatever the list already holds.
     */
    public class AtualizarTanquesCombustivelTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private List<TanqueCombustivelVO> tanquesLidos = null;

        /**
         * The context is used only for the connectivity check.
         */
        AtualizarTanquesCombustivelTask(Context c) {
            context = c;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d("AtualizarTanquesTask", "Iniciando AtualizarTanquesCombustivelTask ");

            try {
                // Neste ponto, primeiro precisamos verificar se a Internet esta disponivel.
                // Se nao estiver, usar a lista antiga armazenada em memoria.
                if (!HTTPFachada.isConectado(context)) {
                    Log.d("atualizarListaTanques", "Sem conexao com a internet ");
                    // Returning true without touching the list keeps the previous tanks, and
                    // onPostExecute still notifies the adapter.
                    return true;
                }

                HttpPost request = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/rest/TanqueCombustivel/Listar");
                HttpResponse response = HTTPFachada.getHttpClient().execute(request);

                // The reply body is decoded as UTF-8 before it is parsed as JSON.
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));

                // The tanks are read into a new list that onPostExecute puts in place on the UI
                // thread, so a failed request or an unparsable body leaves the old tanks in place.
                // A failure inside the loop below leaves the list partly filled.
                tanquesLidos = new ArrayList<>();
                JSONArray jsonArray;

                // The server's item field is a single object when quantidade is 1 and an array
                // otherwise. The single object is wrapped in a one-element array so one loop
                // handles both cases; with quantidade 3, the three-element array is read as is.
                if (json.getJSONObject("Resultado").getInt("quantidade") == 1) {
                    jsonArray = new JSONArray();
                    jsonArray.put(json.getJSONObject("Resultado").getJSONObject("lista").getJSONObject("item"));
                } else {
                    jsonArray = json.getJSONObject("Resultado").getJSONObject("lista").getJSONArray("item");
                }

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonArrayTag = jsonArray.getJSONObject(i);
                    // Each tank keeps its id, its numero, and the name of its fuel type from the
                    // nested tipoCombustivel object.
                    TanqueCombustivelVO tanqueCombustivelVO = new TanqueCombustivelVO(jsonArrayTag.getInt("id"),
                            jsonArrayTag.getString("numero"),
                            jsonArrayTag.getJSONObject("tipoCombustivel").getString("nome"));
                    tanquesLidos.add(tanqueCombustivelVO);
                }

            } catch (Exception e) {
                // Any network or JSON error is only logged, and the task still returns true below.
                Log.e("Erro", "AtualizarTanquesCombustivelTask", e);
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the handle so the field shows that no refresh is running.
            mAtualizarListaTanquesTask = null;

            if (!success) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra(Constantes.ORIGEM_LOGOFF, OrigemLogoff.DESPESAS);
                startActivity(intent);
                return;
            }

            if (tanquesLidos != null) {
                listaTanquesCombustivel.clear();
                listaTanquesCombustivel.addAll(tanquesLidos);
            }
            // Sinaliza que carregou a lita de tanques de combustivel
            adapterTanqueCombustivel.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            mAtualizarListaTanquesTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Fields bound here are read later by the listeners and tasks, so everything they use must
        // be assigned before any callback can fire.
        View rootView = inflater.inflate(R.layout.fragment_despesas, container, false);

        // Inicia a atualizacao da lista de tanques de combustivel
        mAtualizarListaTanquesTask = new AtualizarTanquesCombustivelTask(rootView.getContext());
        // Started before the tank adapter exists further down. This works because onPostExecute is
        // delivered on the UI thread only after this method finishes.
        mAtualizarListaTanquesTask.execute((Void) null);

        // Linka os componentes
        tvNomeMotorista = (TextView) rootView.findViewById(R.id.tvNomeMotoristaDespesa);
        tvNome = (EditText) rootView.findViewById(R.id.etNome);
        tvDescricao = (EditText) rootView.findViewById(R.id.etDescricao);
        tvQtd = (EditText) rootView.findViewById(R.id.etQtd);
        tvValor = (EditText) rootView.findViewById(R.id.etValor);
        tvOdometro = (EditText) rootView.findViewById(R.id.etOdometro);
        tvNotaFiscal = (EditText) rootView.findViewById(R.id.etNotaFiscal);

        // Atualizar o texto botao data da despesa
        btnDataDespesa = (Button) rootView.findViewById(R.id.btnEscolherDataDespesa);
        // Overwritten with today's date a few lines down, so the form defaults to today.
        btnDataDespesa.setText(R.string.lbl_button_data_despesa);

        // Associar o evento de clique do botao data
        btnDataDespesa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                // The picker writes its result straight into btnEscolherDataDespesa, which it
                // finds through the activity's views.
                newFragment.show(getFragmentManager(), getString(R.string.lbl_dialog_data_despesa));
            }
        });

        Calendar c = Calendar.getInstance();
        btnDataDespesa.setText(Util.formatDDMMYYYY.format(c.getTime()));

        // Atualizar o texto botao hora
        btnHoraDespesa = (Button) rootView.findViewById(R.id.btnEscolherHoraDespesa);
        // Replaced at once by 00:00 below, which is the time sent if the user never opens the
        // picker.
        btnHoraDespesa.setText(R.string.lbl_button_hora_inicio_percurso);

        // Associar o evento de clique no botao para abrir o dialog de horario
        btnHoraDespesa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getFragmentManager(), "Despesas");
            }
        });
        btnHoraDespesa.setText("00:00");


        // The expense type and fuel type lists come from local factory methods, vehicles come from
        // setListaVeiculos, and tanks come from the server.
        listaTipoDespesas = TipoDespesaVO.criarTipos();

        // Criar o adapter da lista de veiculos
        cbVeiculos = (Spinner) rootView.findViewById(R.id.spListaVeiculosDespesa);
        SpinnerVeiculosArrayAdapter adaptador = new SpinnerVeiculosArrayAdapter(rootView.getContext(), listaVeiculos);
        cbVeiculos.setAdapter(adaptador);

        cbVeiculos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the chosen vehicle's condutor next to the spinner.
                if (listaVeiculos.get(position) != null) {
                    tvNomeMotorista.setText(listaVeiculos.get(position).getCondutor());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Criar o adapter da lista de tipos de despesas
        cbTiposDespesa = (Spinner) rootView.findViewById(R.id.spListaTiposDespesa);
        SpinnerTiposDespesasArrayAdapter adaptadorTiposDespesas = new SpinnerTiposDespesasArrayAdapter(rootView.getContext(), listaTipoDespesas);
        cbTiposDespesa.setAdapter(adaptadorTiposDespesas);
        // Reads cbTiposCombustivel and the tank widgets, which are assigned further down. This
        // relies on selection callbacks arriving after onCreateView has returned.
        cbTiposDespesa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Opcao de abastecimento externo, tem campo adicional de Tipo Combustivel
                if (listaTipoDespesas.get(position) != null &&
                        ((listaTipoDespesas.get(position).getTipo().equals("AbastecimentoExternoCartao")) ||
                        (listaTipoDespesas.get(position).getTipo().equals("AbastecimentoExternoAVista")))) {
                    // Visibility mirrors the checks in gravarDespesa: external fueling shows the
                    // fuel type field, internal fueling shows the tank field, and every other type
                    // hides both with GONE.
                    cbTiposCombustivel.setVisibility(View.VISIBLE);
                    lblTipoCombustivel.setVisibility(View.VISIBLE);
                } else {
                    cbTiposCombustivel.setVisibility(View.GONE);
                    lblTipoCombustivel.setVisibility(View.GONE);
                }

                // Opcao de abastecimento interno, tem campo adicional tanque de combustivel
                if (listaTipoDespesas.get(position) != null &&
                        ((listaTipoDespesas.get(position).getTipo().equals("AbastecimentoInterno")) ||
                        (listaTipoDespesas.get(position).getTipo().equals("AbastecimentoInternoCartao")))) {
                    cbTanquesInternos.setVisibility(View.VISIBLE);
                    lblTanqueCombustivel.setVisibility(View.VISIBLE);
                } else {
                    cbTanquesInternos.setVisibility(View.GONE);
                    lblTanqueCombustivel.setVisibility(View.GONE);
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection, the fuel type field becomes INVISIBLE and keeps its layout
                // space, while the tank field is removed with GONE.
                lblTipoCombustivel.setVisibility(View.INVISIBLE);
                cbTiposCombustivel.setVisibility(View.INVISIBLE);
                cbTanquesInternos.setVisibility(View.GONE);
                lblTanqueCombustivel.setVisibility(View.GONE);
            }

        });

        lblTipoCombustivel = (TextView) rootView.findViewById(R.id.lblTipoCombustivel);
        listaTiposCombustivel = TipoCombustivelVO.criarTipos();
        cbTiposCombustivel = (Spinner) rootView.findViewById(R.id.spListaTiposCombustivel);
        SpinnerTiposCombustiveisArrayAdapter adaptadorTiposCombustiveis = new SpinnerTiposCombustiveisArrayAdapter(rootView.getContext(), listaTiposCombustivel);
        cbTiposCombustivel.setAdapter(adaptadorTiposCombustiveis);

        lblTanqueCombustivel = (TextView) rootView.findViewById(R.id.lblTanqueCombustivel);
        cbTanquesInternos = (Spinner) rootView.findViewById(R.id.spListaTanqueCombustivel);
        // Wraps the same list the refresh task fills, so new tanks appear after
        // notifyDataSetChanged.
        adapterTanqueCombustivel = new SpinnerTanquesCombustiveisArrayAdapter(rootView.getContext(), listaTanquesCombustivel);
        cbTanquesInternos.setAdapter(adapterTanqueCombustivel);

        // Built once per view and reused for every save.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Gravando despesa ....");
        progressDialog.setTitle("Atenção");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        btnGravar = (Button) rootView.findViewById(R.id.btnGravar);

        // Every tap goes through the full validation in gravarDespesa before any request starts.
        btnGravar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gravarDespesa();
            }
        });

        return rootView;
    }


    /**
     * Classe para tratar do selecao de data em um dialogo
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * Opens on today's date every time, not on the date already shown on the button.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use a data atual como valor padrao do date picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Cria uma nova instancia de DatePickerDialog e retorna-lo
            return new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, this, year, month, day);
        }

        /**
         * Being static, the dialog has no reference to the fragment. It finds the date button by
         * id in the host activity's views and writes the formatted date there.
         */
        public void onDateSet(DatePicker view, int ano, int mes, int dia) {
            Button btnEscolherDataDespesa = (Button) getActivity().findViewById(R.id.btnEscolherDataDespesa);
            Calendar calendar = Calendar.getInstance();
            // Zeroing the time first leaves milliseconds at 0, since set only changes the fields
            // from year to second. The resulting Date is the chosen day at 00:00:00.000.
            calendar.setTimeInMillis(0);
            calendar.set(ano, mes, dia, 0, 0, 0);
            Date data = calendar.getTime();
            btnEscolherDataDespesa.setText(Util.formatDDMMYYYY.format(data));

            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        }
    }


    /**
     * Classe para tratar do selecao de hora em um dialogo
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opening the dialog resets the time button to 00:00 and starts the picker there, so
            // an earlier choice is lost unless it is picked again. The 24-hour mode follows the
            // device setting.
            Button btnHora = (Button) getActivity().findViewById(R.id.btnEscolherHoraDespesa);
            int hour = 0;
            int minute = 0;

            btnHora.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));

            // Cria uma nova instancia de TimePickerDialog e retorna
            return new TimePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hour, int minute) {
            Button btnHora = (Button) getActivity().findViewById(R.id.btnEscolherHoraDespesa);
            // Pads both parts to two digits, so hour 9 and minute 5 become 09:05.
            btnHora.setText(String.format("%02d", hour) + ":" + String.format("%02d", minute));
        }
    }


    /**
     * Represents an asynchronous task de gravacao da despesa
     */
    public class GravarDespesaTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The form pairs built by gravarDespesa, sent as the request body.
         */
        private final List<NameValuePair> nameValuePair;
        /**
         * After a parsed reply exactly one of the two messages is set. When an exception occurs
         * before that point, both stay null.
         */
        private String mensagemErro = null;
        private String mensagemSucesso = null;
        private Context context;

        GravarDespesaTask(Context c, List<NameValuePair> nameValuePairs) {
            nameValuePair = nameValuePairs;
            context = c;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Postar a mensagem
                HttpPost request = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/DespesasVeiculosRest");
                // UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded
                // body.
                request.setEntity(new UrlEncodedFormEntity(nameValuePair));
                HttpResponse response = HTTPFachada.getHttpClient().execute(request);
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));


                // A reply with an error key still makes the task return true, and onPostExecute
                // shows that error text instead of clearing the form.
                if (json.has("error")) {
                    mensagemErro = json.getString("error");
                    mensagemSucesso = null;
                } else {
                    mensagemErro = null;
                    // Verifica se a viagem foi encontrada automaticamente
                    if ((!json.has("identificadoViagem")) || (json.get("identificadoViagem") == null) || (json.get("identificadoViagem").toString().length() == 0)) {
                        mensagemSucesso = "Despesa gravada com sucesso ";
                    } else {
                        mensagemSucesso = "Despesa gravada com sucesso e associada a viagem " + json.getString("identificadoViagem");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Only a transport or parsing failure returns false, and onPostExecute then sends
                // the user to the login screen.
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Releases the handle once the task is done.
            mGravarDespesaTask = null;

            if (success) {
                // On success only the text fields are cleared. Vehicle, expense type, date and
                // time keep their values for the next entry.
                if (mensagemErro == null) {
                    // Limpar campos
                    tvNome.getText().clear();
                    tvDescricao.getText().clear();
                    tvQtd.getText().clear();
                    tvValor.getText().clear();
                    tvOdometro.getText().clear();
                    tvNotaFiscal.getText().clear();
                    Toast.makeText(context, mensagemSucesso, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, mensagemErro, Toast.LENGTH_LONG).show();
                }

                // Finaliza o progress dialog
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // Opens the login screen tagged with OrigemLogoff.DESPESAS as the origin.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.putExtra(Constantes.ORIGEM_LOGOFF, OrigemLogoff.DESPESAS);
                startActivity(intent);
            }
        }

        /**
         * Dismisses the progress dialog here as well, so a cancelled save does not leave it on
         * screen.
         */
        @Override
        protected void onCancelled() {
            // Finaliza o progress dialog
            progressDialog.dismiss();
        }

    }
}

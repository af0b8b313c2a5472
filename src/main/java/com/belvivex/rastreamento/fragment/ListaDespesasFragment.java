/*
 * Shows the vehicle expenses of the last 30 days in a list, fetched from the server each time the
 * view is built. onCreateView binds a RecyclerView to a list that this fragment owns, then starts
 * PesquisarDespesaTask. The task posts the query as form data, parses the JSON array reply into
 * DespesaVO entries, and refills that same list. It then updates the expense badge on MainActivity
 * and refreshes the adapter, or sends the user to LoginActivity on any failure. The options menu
 * shows a connection-status icon and a logout item.
 */
package com.belvivex.rastreamento.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.DespesasArrayAdapter;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.OrigemLogoff;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.DespesaVO;

import cz.msebera.android.httpclient.HttpEntity;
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

public class ListaDespesasFragment extends Fragment {

	/**
	 * Set in onCreateOptionsMenu; atualizarStatusConexao only touches it once menuSuperior is
	 * non-null.
	 */
	private MenuItem conexaoItem;
	private Menu menuSuperior;
	/**
	 * Null until atualizarStatusConexao has run once, so tapping the status icon before then shows
	 * a toast built from null.
	 */
	private String textoStatusInternet;
	/**
	 * Holds the running search and is reset to null in onPostExecute.
	 */
	private PesquisarDespesaTask mPesquisarDespesaTask = null;
	
	/**
	 * This one instance is shared with the adapter; the task clears and refills it in place, so
	 * the adapter never needs a new list.
	 */
	private List<DespesaVO> listaDespesas;
	private DespesasArrayAdapter adapter;
	private RecyclerView rv;
	private TextView tvPeriodoPesquisa;
	private LinearLayoutManager llm;
	private SearchView.OnQueryTextListener queryTextListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_lista_despesas, container, false);

		rv = (RecyclerView)view.findViewById(R.id.lvListaDespesas);
		tvPeriodoPesquisa = (TextView)view.findViewById(R.id.tvPeriodoPesquisaDespesa);

		llm = new LinearLayoutManager(view.getContext());
		rv.setLayoutManager(llm);

		listaDespesas = new ArrayList<DespesaVO>();
		this.adapter = new DespesasArrayAdapter(view.getContext(), listaDespesas);
		rv.setAdapter(adapter);
		// Runs on every view creation, so recreating the view always issues a fresh request.
		pesquisarDespesas();

		return view;
	}
	
	public void pesquisarDespesas() {
		// The start of the window is 30 calendar days before now; for example, on the 10th the
		// start falls on a day in the previous month, because Calendar rolls the month back.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.DAY_OF_MONTH, -30);
		
		final List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(6);

		nameValuePair.add(new BasicNameValuePair("outputFormat", "JSON"));
		nameValuePair.add(new BasicNameValuePair("method", "FindAll"));
		nameValuePair.add(new BasicNameValuePair("tipoData", "data"));
		nameValuePair.add(new BasicNameValuePair("orderField", "data"));
		nameValuePair.add(new BasicNameValuePair("orderDirection", "desc"));
		// Both bounds are sent as epoch milliseconds written as decimal strings.
		nameValuePair.add(new BasicNameValuePair("dataInicio", String.valueOf(cal.getTimeInMillis())));
		nameValuePair.add(new BasicNameValuePair("dataFim", String.valueOf(new Date().getTime())));
		
    	// getActivity() must be non-null here, so this may only be called while the fragment is
    	// attached.
    	mPesquisarDespesaTask = new PesquisarDespesaTask(getActivity().getApplicationContext(), nameValuePair);
    	mPesquisarDespesaTask.execute((Void) null);
    	// The label is null until onCreateView has run, and then shows the start and end dates of
    	// the query.
    	if (tvPeriodoPesquisa != null) {
	    	tvPeriodoPesquisa.setText(
			Util.formatarDataDDMMYY(cal.getTime()) + " à " + Util.formatarDataDDMMYY(new Date()));
    	}
	}
	
	/**
	 * Called from the task's onPostExecute, on the UI thread, once the new list is in place.
	 */
	@SuppressWarnings("deprecation")
	private void atualizarListaDespesas() {
     	((MainActivity) getActivity()).atualizarBadgeDespesas(listaDespesas.size());
		
     	getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				Log.d("ListaDespesasFragment", "AtualizarDespesasTask - notifyDataSetChanged");
			}
		});
	}
	
	/**
	 * Does nothing until the menu has been inflated. The icon and the toast text follow
	 * HTTPFachada.isConectado, and invalidateOptionsMenu makes the action bar redraw with the new
	 * icon.
	 */
	public void atualizarStatusConexao() {
		
		if (menuSuperior != null) {
			getActivity().runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					
					if (HTTPFachada.isConectado(getContext())) {
						conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_online));
						textoStatusInternet = "Conectado com a Internet";
					} else {
						conexaoItem.setIcon(getResources().getDrawable(android.R.drawable.presence_offline));
						textoStatusInternet = "Sem conexao com a Internet. Os dados dos veículos podem estar desatualizados.";
					}
					getActivity().invalidateOptionsMenu();
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called and the status and logout items never
		// appear.
		setHasOptionsMenu(true);
		
		// The host must be MainActivity; any other activity makes this cast throw.
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.lbl_titulo_fragmento);
	    actionBar.setSubtitle("Despesas");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_superior_despesa, menu);
		// Stored before atualizarStatusConexao runs, because that method returns early while
		// menuSuperior is null.
		this.menuSuperior = menu;
		conexaoItem = menu.findItem(R.id.menu_superior_despesas_conexao);
		super.onCreateOptionsMenu(menu, inflater);
		atualizarStatusConexao();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Logout consumes the event; the status item shows the toast and then reaches the final
		// return false; every other id goes to the superclass.
		switch (item.getItemId()) {
			case R.id.menu_superior_despesa_sair: {
				sair();
				return true;
			}
			case R.id.menu_superior_despesas_conexao: {
				Toast.makeText(getActivity().getApplicationContext(), textoStatusInternet, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
    /**
     * Marks the logout as manual with SAIR_MANUAL and finishes the host, so Back cannot return to
     * this screen.
     */
    public void sair() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
    	intent.putExtra(Constantes.SAIR_MANUAL, Boolean.TRUE);
        startActivity(intent);
        getActivity().finish();
    }
  
	/**
	 * Returns 0 before onCreateView has created the list.
	 */
	public int getQtdDespesas() {
		
		if (listaDespesas == null) {
			return 0;
		} else {
			return listaDespesas.size();
		}
	}
	
	public class PesquisarDespesaTask extends AsyncTask<Void, Void, Boolean> {
		private String mensagemErro = null;
		private String mensagemSucesso = null;
		private Context context;
		private final List<NameValuePair> nameValuePair;
		private List<DespesaVO> despesasLidas = null;
	
		PesquisarDespesaTask(Context context, List<NameValuePair> nameValuePairs) {
			this.nameValuePair = nameValuePairs;
			this.context = context;
		}
	
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean resultado = true;
			
			try {
					HttpPost httpPost = new HttpPost(Constantes.ENDERECO_SERVIDOR
						+ "/DespesasVeiculosRest");
	
	    			HttpEntity entity = new UrlEncodedFormEntity(nameValuePair);
	
	   				httpPost.setEntity(entity);
					HttpResponse resposta = HTTPFachada.getHttpClient().execute(httpPost);
					String responseText = EntityUtils.toString(resposta.getEntity());
	
					// The reply is read into a new list that onPostExecute puts in place on the UI
					// thread, so a bad body keeps the old entries. A missing key partway through the
					// loop leaves the entries added so far; a reply of "[]" leaves the list empty
					// and the badge at 0.
					JSONArray jArray = new JSONArray(responseText);
					despesasLidas = new ArrayList<DespesaVO>();
					
					for (int i = 0; i < jArray.length(); i++) {
	
						JSONObject jObject = jArray.getJSONObject(i);
						DespesaVO despesaVO = new DespesaVO(
							jObject.getString("placa"),
							jObject.getString("tipo"),
							jObject.getString("nome"),
							jObject.getString("dataHoraFormatada"),
							jObject.getString("valor"),
							jObject.getString("quantidade"),
							jObject.getString("identificadoViagem"));
							
						despesasLidas.add(despesaVO);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				resultado = false;
			}
	
			return resultado;
		}
	
		@Override
		protected void onPostExecute(final Boolean result) {
			mPesquisarDespesaTask = null;
			// The user has left the screen: there is no list to show nor activity to start from.
			if (getActivity() == null) {
				return;
			}
	
			if (!result) {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra(Constantes.ORIGEM_LOGOFF, OrigemLogoff.DESPESAS);
				startActivity(intent);
			}
			if (despesasLidas != null) {
				listaDespesas.clear();
				listaDespesas.addAll(despesasLidas);
				atualizarListaDespesas();
			}
		}
	
		@Override
		protected void onCancelled() {
		}
	}
	 
}

/*
 * Shows the user's notices (AvisoVO) in a scrolling list, with a top menu for searching, checking
 * the Internet connection and leaving the app. The host supplies the list through setListaAvisos
 * before the view is built, and onCreateView hands it to the adapter. After changing the data,
 * callers use atualizarListaAvisos to refresh the screen. Search text goes to the adapter's
 * filter. atualizarStatusConexao does nothing until onCreateOptionsMenu has stored the menu and
 * found the connection item.
 */
package com.belvivex.rastreamento.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.AvisosArrayAdapter;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.vo.AvisoVO;

import java.util.List;

public class AvisosFragment extends Fragment {

	private RecyclerView rv;
	/**
	 * Must be set before onCreateView, because the adapter is built from whatever this holds at
	 * that moment.
	 */
	private List<AvisoVO> listaAvisos;
	private LinearLayoutManager llm;
	private AvisosArrayAdapter adapter;

	// Controle dos itens do menu do topo
	private Menu menuSuperior;
	private SearchView searchView;
	private MenuItem conexaoItem;
	/**
	 * Null until the first status check has run, and shown as the connection item's Toast.
	 */
	private String textoStatusInternet;
	private SearchView.OnQueryTextListener queryTextListener;

	public List<AvisoVO> getListaAvisos() {
		return listaAvisos;
	}

	public void setListaAvisos(List<AvisoVO> listaAvisos) {
		this.listaAvisos = listaAvisos;
	}

	/**
	 * Posted to the UI thread so it can be called from worker threads. It needs the view and
	 * adapter to exist and the fragment to be attached.
	 */
	public void atualizarListaAvisos() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				Log.d("AvisosFragment", "AtualizarListaVeiculosTask - notifyDataSetChanged");
			}
		});
	}

	/**
	 * Runs the network check on the UI thread, then sets both the icon and the message the
	 * connection item shows when tapped.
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
		// Without this the fragment never gets onCreateOptionsMenu or onOptionsItemSelected. The
		// cast assumes the host is MainActivity.
		setHasOptionsMenu(true);
		ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		actionBar.setTitle(R.string.lbl_titulo_fragmento);
		actionBar.setSubtitle("Seus Avisos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_avisos, container, false);

		rv = (RecyclerView) view.findViewById(R.id.lvListaAvisos);
		llm = new LinearLayoutManager(view.getContext());
		rv.setLayoutManager(llm);
		adapter = new AvisosArrayAdapter(view.getContext(), listaAvisos);
		rv.setAdapter(adapter);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menuSuperior, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_superior, menuSuperior);
		// Storing the menu is the signal atualizarStatusConexao waits for.
		this.menuSuperior = menuSuperior;

		MenuItem searchMenuItem = menuSuperior.findItem(R.id.menu_superior_pesquisar);
		conexaoItem = this.menuSuperior.findItem(R.id.menu_superior_conexao);

		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		if (searchMenuItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
		}
		// If the search item is missing, searchView keeps any value from an earlier menu build.
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

			// Submit and each keystroke both feed the adapter filter, so the list narrows as the
			// user types. Returning false leaves the SearchView's default handling in place.
			queryTextListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String newText) {
					adapter.getFilter().filter(newText);
					return false;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					adapter.getFilter().filter(newText);
					return false;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}

		super.onCreateOptionsMenu(menuSuperior, inflater);

		// Called last so conexaoItem is already found when the first icon and message are set.
		atualizarStatusConexao();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_superior_sair:
				sair();
				return true;
			case R.id.menu_superior_pesquisar:
				return false;
			case R.id.menu_superior_conexao:
				// Shows the message from the most recent status check, not a fresh one.
				Toast.makeText(getActivity().getApplicationContext(), textoStatusInternet, Toast.LENGTH_LONG).show();
				return false;
			default:
				// Any other item re-attaches the search listener before the default handling runs.
				searchView.setOnQueryTextListener(queryTextListener);
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the login screen flagged as a manual exit, then finishes the host so Back does not
	 * return here.
	 */
	public void sair() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra(Constantes.SAIR_MANUAL, Boolean.TRUE);
		startActivity(intent);
		getActivity().finish();
	}
}

/*
 * Shows the user's vehicles in a RecyclerView and runs the host activity's top menu. The menu has
 * a search box that filters the list, a connection-status icon, a logout item and a pair of items
 * that switch Constantes.DIRECTIONS. The host must call setListaVeiculos before the view is
 * created, because onCreateView hands that list to the adapter. After that, atualizarListaVeiculos
 * and atualizarStatusConexao refresh the screen and may be called off the UI thread, since each
 * posts its work through runOnUiThread. setQtdVeiculosDesatualizados raises a dialog about
 * outdated vehicles the first time a positive count arrives.
 */
package com.belvivex.rastreamento.fragment;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.LoginActivity;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.VeiculosArrayAdapter;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.vo.VeiculoVO;

import java.util.List;

public class VeiculosFragment extends Fragment {

	/**
	 * Passed to the adapter in onCreateView; reassigning this field later does not reach an
	 * adapter already built, so updates must go into the same list object, followed by
	 * atualizarListaVeiculos.
	 */
	private List<VeiculoVO> listaVeiculos;
	private RecyclerView rv;
	private LinearLayoutManager llm;
	private SearchView searchView;
	/**
	 * Stays null until onCreateOptionsMenu runs, and atualizarStatusConexao checks it before
	 * touching conexaoItem.
	 */
	private Menu menuSuperior;
	private VeiculosArrayAdapter adapter;
	private SearchView.OnQueryTextListener queryTextListener;
	private MenuItem conexaoItem;
	/**
	 * Text of the toast shown when the connection item is tapped; it is set only inside the
	 * runnable of atualizarStatusConexao.
	 */
	private String textoStatusInternet;

	private int qtdVeiculosDesatualizados;
	/**
	 * Limits the outdated-vehicles dialog to one showing per fragment instance.
	 */
	private boolean exibirDialogVeiculoDesatualizado = true;

	public void setQtdVeiculosDesatualizados(int qtdVeiculos) {
		this.qtdVeiculosDesatualizados = qtdVeiculos;

		// The flag is cleared before posting, so a call with 3 after a first call with 2 shows
		// nothing, while a count of 0 neither shows the dialog nor uses up the flag.
		if (exibirDialogVeiculoDesatualizado && (qtdVeiculosDesatualizados > 0)) {
			exibirDialogVeiculoDesatualizado = false;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reads the field when the runnable runs, so a newer count set before then is
					// the one displayed.
					exibirDialogoVeiculosDesatualizados(qtdVeiculosDesatualizados);
				}
			});
		}
	}

	public VeiculosFragment() {
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
		
		AppCompatActivity compatActivity = (AppCompatActivity) getActivity();
		ActionBar actionBar = compatActivity.getSupportActionBar();
		actionBar.setTitle(R.string.lbl_titulo_fragmento);
		actionBar.setSubtitle("Seus Veículos");
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	
	public void atualizarStatusConexao() {

		// O menuSuperior fica null enquanto o menu ainda não foi criado.
		if (menuSuperior != null) {
			// Icone para internet
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Icon and toast text are chosen in the same branch so they always agree, and
					// invalidateOptionsMenu then asks the activity to redraw the menu.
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
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_veiculos, container, false);

		rv = (RecyclerView) view.findViewById(R.id.lvListaVeiculos);
		llm = new LinearLayoutManager(view.getContext());
		rv.setLayoutManager(llm);

		// Takes whatever listaVeiculos holds at this moment, so setListaVeiculos must run first;
		// this same adapter also serves as the search filter.
		adapter = new VeiculosArrayAdapter(listaVeiculos, getActivity());
		rv.setAdapter(adapter);

		return view;
	}
	
	public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
		this.listaVeiculos = listaVeiculos;
	}

	public void atualizarListaVeiculos() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Needs the adapter, so this is valid only after onCreateView has run.
				adapter.notifyDataSetChanged();
				Log.d("VeiculosFragment", "AtualizarListaVeiculosTask - notifyDataSetChanged");
			}
		});
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_superior, menu);
		this.menuSuperior = menu;

		MenuItem itemPesquisa = menu.findItem(R.id.menu_superior_pesquisar);

		conexaoItem = this.menuSuperior.findItem(R.id.menu_superior_conexao);

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		if (itemPesquisa != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(itemPesquisa);
		}

		if (searchView != null) {
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getActivity().getComponentName()));

			// Filters on every keystroke as well as on submit; returning false leaves the
			// SearchView's default handling in place.
			queryTextListener = new SearchView.OnQueryTextListener() {
				public boolean onQueryTextSubmit(String query) {
					adapter.getFilter().filter(query);
					return false;
				}

				public boolean onQueryTextChange(String newText) {
					adapter.getFilter().filter(newText);
					return false;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}

		super.onCreateOptionsMenu(menu, inflater);

		// Items at positions 2 and 3 act as a toggle: index 2 is visible while DIRECTIONS is WAZE
		// and index 3 otherwise, matching the handlers in onOptionsItemSelected, so these two must
		// keep those positions in menu_superior.
		if (Constantes.DIRECTIONS.equals("WAZE")) {
			this.menuSuperior.getItem(2).setVisible(true);
			this.menuSuperior.getItem(3).setVisible(false);
		} else {
			this.menuSuperior.getItem(2).setVisible(false);
			this.menuSuperior.getItem(3).setVisible(true);
		}

		// Runs once the menu and conexaoItem exist, so the icon and toast text get their first
		// values here.
		atualizarStatusConexao();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		SharedPreferences.Editor editor;

		switch (id) {
			case R.id.menu_superior_pesquisar:
				return false;

			case R.id.menu_superior_sair:
				sair();
				return true;

			// Tapping the visible item switches to the other app: with WAZE active, a tap hides
			// index 2, shows index 3 and sets GOOGLE_MAPS. Both directions cases break out so that
			// the choice is saved below.
			case R.id.menu_superior_directions_waze:
				menuSuperior.getItem(2).setVisible(false);
				menuSuperior.getItem(3).setVisible(true);
				Constantes.DIRECTIONS = "GOOGLE_MAPS";
				break;

			case R.id.menu_superior_directions_google_maps:
				menuSuperior.getItem(2).setVisible(true);
				menuSuperior.getItem(3).setVisible(false);
				Constantes.DIRECTIONS = "WAZE";
				break;

			// Shows the text last set by atualizarStatusConexao and, like the search item, returns
			// before the preference save.
			case R.id.menu_superior_conexao:
				Toast.makeText(getActivity().getApplicationContext(), textoStatusInternet,
						Toast.LENGTH_LONG).show();
				return false;

			default:
			break;
		}

		// Reached by both directions items and by any unlisted item id; commit writes
		// synchronously and returns whether the write succeeded, which is only logged.
		editor = getActivity().getSharedPreferences("DadosLogin", Context.MODE_PRIVATE).edit();
		editor.putString(getString(R.string.config_menu_superior_directions), Constantes.DIRECTIONS);

		boolean commit = editor.commit();

		Log.d("Valor=", "Comitou ? " + commit);

		Log.d("Valor=", "Directions => " + Constantes.DIRECTIONS);

		searchView.setOnQueryTextListener(queryTextListener);

		return super.onOptionsItemSelected(item);
	}
	
	public void sair() {
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// The SAIR_MANUAL extra marks this as a logout the user chose, and finishing the activity
		// removes it from the back stack.
		intent.putExtra(Constantes.SAIR_MANUAL, Boolean.TRUE);
		startActivity(intent);
		getActivity().finish();
	}

	public void exibirDialogoVeiculosDesatualizados(final int qtdVeiculos) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
		// Counts above 1 get the plural wording; 1 or any smaller value gets the singular.
		if (qtdVeiculos > 1) {
			builder.setMessage("Você tem " + qtdVeiculos + " veículos desatualizados.");
		}
		else {
			builder.setMessage("Você tem " + qtdVeiculos + " veículo desatualizado.");
		}

		builder.setTitle("Atenção");

		// The scheduling button exists only when a central WhatsApp number is known; otherwise the
		// dialog offers only Ignorar.
		if (MainActivity.NUMERO_WHATSAPP_CENTRAL != null) {
			builder.setPositiveButton("Agendar  Verificação", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_VIEW);
					// Opens a WhatsApp send link carrying the central number and a prefilled
					// message with the count, through whichever app handles ACTION_VIEW for it.
					sendIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + MainActivity.NUMERO_WHATSAPP_CENTRAL +
							"&text=Gostaria de agendar uma verificação, pois tenho " + qtdVeiculos + " veículos desatualizados."));
					getContext().startActivity(sendIntent);
				}
			});
		}

		builder.setNegativeButton("Ignorar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ignora o dialog.
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	
}

/*
 * Shows the expenses screen as a tab strip over a ViewPager of child fragments supplied by
 * TabDespesasPagerAdapter, which receives the vehicle list. setListaVeiculos must be called before
 * onCreateView, because the adapter is built there with whatever list is set at that moment.
 * Selecting or reselecting the second tab makes its ListaDespesasFragment run pesquisarDespesas,
 * so the results refresh every time the user goes to or taps that tab. The action bar title and
 * subtitle are set once the activity exists, and the host must be MainActivity.
 */
package com.belvivex.rastreamento.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.activity.MainActivity;
import com.belvivex.rastreamento.adapter.TabDespesasPagerAdapter;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class TabsDespesasFragment extends Fragment {

    private List<VeiculoVO> listaVeiculos;
    private TabLayout tabLayout;
    private TabDespesasPagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * Forwards a connection-status change to a child looked up through
     * adapter.getRegisteredFragment, choosing the call by the selected tab position.
     */
    public void atualizarStatusConexao() {

        if(tabLayout.getSelectedTabPosition() == 0) {
            DespesasFragment fragmentInserir =
                    (DespesasFragment)adapter.getRegisteredFragment(0);

            fragmentInserir.atualizarStatusConexao();
        }
        else if(tabLayout.getSelectedTabPosition() == 1) {
            ListaDespesasFragment lstDesp = (ListaDespesasFragment)adapter.getRegisteredFragment(1);
            lstDesp.atualizarStatusConexao();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.lbl_titulo_fragmento);
        actionBar.setSubtitle("Despesas");
    }

    public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.viewpager_despesa, container, false);

        tabLayout = (TabLayout) v.findViewById(R.id.tabs_despesas);
        // setupWithViewPager below rebuilds the tabs from the adapter's pages and titles,
        // replacing these two.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_nova_despesa));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_pesquisar_despesa));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager_despesas);
        adapter = new TabDespesasPagerAdapter(getContext(), getChildFragmentManager(), listaVeiculos);
        viewPager.setAdapter(adapter);
        // The limit keeps both neighbouring pages alive, so no child's view is destroyed when
        // moving between tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the search tab; the null check skips the refresh when the adapter
                // returns nothing for that position.
                if(tab.getPosition() == 1)
                {
                    final ListaDespesasFragment fragmentPesquisar = (ListaDespesasFragment)adapter.getRegisteredFragment(
                            1);

                    if(fragmentPesquisar != null) {
                        fragmentPesquisar.pesquisarDespesas();
                    }
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting repeats the search, so tapping the active tab refreshes the list
                // again.
                if(tab.getPosition() == 1)
                {
                    final ListaDespesasFragment fragmentPesquisar = (ListaDespesasFragment)adapter.getRegisteredFragment(
                            1);

                    if(fragmentPesquisar != null) {
                        fragmentPesquisar.pesquisarDespesas();
                    }
                }
            }
        });

        return v;
    }
}

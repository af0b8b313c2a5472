/*
 * Shows the route screen as three tabs over a ViewPager whose pages come from
 * TabPercursoPagerAdapter: a PercursoFragment at position 0, a ResumoPercursoFragment at 1 and a
 * TrechoPercursoFragment at 2. The summary data lives in the PercursoFragment. Switching to tab 1
 * or 2 clears the selected segment, hands that summary to the chosen child and tells the child to
 * redraw. Switching back to tab 0 either highlights the segment stored in indiceTrechoSelecionado
 * or, when that is -1, removes the highlight and shows all markers. setListaVeiculos must precede
 * onCreateView, because the adapter and tab 0 use that list.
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
import com.belvivex.rastreamento.adapter.TabPercursoPagerAdapter;
import com.belvivex.rastreamento.vo.LinhaResumoVO;
import com.belvivex.rastreamento.vo.VeiculoVO;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class TabsPercursoFragment extends Fragment {

    private List<VeiculoVO> listaVeiculos;

    private TabLayout tabLayout;
    private TabPercursoPagerAdapter adapter;
    private ViewPager viewPager;

    /**
     * When the map tab (position 0) is selected, the connection status is forwarded to its
     * PercursoFragment.
     */
    public void atualizarStatusConexao() {

        if(tabLayout.getSelectedTabPosition() == 0) {
            PercursoFragment fragmentPercurso =
                    (PercursoFragment)adapter.getRegisteredFragment(0);

            fragmentPercurso.atualizarStatusConexao();
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setListaVeiculos(List<VeiculoVO> listaVeiculos) {
        this.listaVeiculos = listaVeiculos;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.lbl_titulo_fragmento);
        actionBar.setSubtitle("Percursos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.viewpager_percurso, container, false);

        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_mapa));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_relatorio));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_trecho));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        adapter = new TabPercursoPagerAdapter(getContext(), getChildFragmentManager(), listaVeiculos);
        viewPager.setAdapter(adapter);
        // The limit covers all three pages, so no child's view is destroyed while moving between
        // tabs.
        viewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if(tab.getPosition() == 1)
                {
                    // =====================================================================
                    // Setas posições do resumo no fragment de resumo
                    final PercursoFragment fragmentPercurso = (PercursoFragment)adapter.getRegisteredFragment(0);

                    if(fragmentPercurso != null) {
                        // Entering the summary tab drops any segment highlight and resets the
                        // selected index to -1, so returning to the map shows every marker unless
                        // a segment is picked again.
                        fragmentPercurso.removerPolylineDoTrecho();
                        fragmentPercurso.getResumoPercurso().setIndiceTrechoSelecionado(-1);
                    }

                    final ResumoPercursoFragment fragmentResumo = (ResumoPercursoFragment)adapter.getRegisteredFragment(
                            1);

                    if(fragmentResumo != null) {
                        // Hands over the object returned by getResumoPercurso;
                        // atualizarDadosResumo then rebuilds the summary table from it.
                        fragmentResumo.setResumo(fragmentPercurso.getResumoPercurso());
                        fragmentResumo.atualizarDadosResumo();
                    }

                } else if (tab.getPosition() == 2)
                {
                    final PercursoFragment fragmentPercurso = (PercursoFragment)adapter.getRegisteredFragment(0);

                    if(fragmentPercurso != null) {
                        // Same reset as for tab 1: the highlight is removed and the index is set
                        // to -1 before the segment tab is drawn.
                        fragmentPercurso.removerPolylineDoTrecho();
                        fragmentPercurso.getResumoPercurso().setIndiceTrechoSelecionado(-1);
                    }

                    final TrechoPercursoFragment fragmentTrecho = (TrechoPercursoFragment)adapter.getRegisteredFragment(
                            2);
                    if(fragmentTrecho != null) {
                        // indiceTrechoSelecionado on this summary, just reset to -1, is what tab 0
                        // reads when the user returns; any other value there makes the map
                        // highlight that segment.
                        fragmentTrecho.setResumo(fragmentPercurso.getResumoPercurso());
                        fragmentTrecho.atualizarDadosResumo();
                    }

                }  else if(tab.getPosition() == 0)  {
                    PercursoFragment fragmentPercurso =
                            (PercursoFragment) adapter.getRegisteredFragment(0);

                    // Gives the map fragment the current vehicle list each time the map tab is
                    // shown.
                    fragmentPercurso.setListaVeiculos(listaVeiculos);
                    // An index other than -1 picks the LinhaResumoVO at that position in
                    // getListaLinhasResumo; for example, index 2 highlights the third line's
                    // polyline points and tracking points. The index must lie inside the list.
                    if (fragmentPercurso.getResumoPercurso().getIndiceTrechoSelecionado() != -1) {
                        LinhaResumoVO linha = fragmentPercurso.getResumoPercurso().getListaLinhasResumo().get(
                                fragmentPercurso.getResumoPercurso().getIndiceTrechoSelecionado());
                        fragmentPercurso.marcarTrechoNaPolyline(linha.getListaPontosPolyline(),
                                linha.getListaRastreamento());
                    }
                    else {
                        // With no segment selected, the highlight is removed and every marker is
                        // shown again.
                        fragmentPercurso.removerPolylineDoTrecho();
                        fragmentPercurso.exibirTodosMarcadores();
                    }
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return v;
    }
}

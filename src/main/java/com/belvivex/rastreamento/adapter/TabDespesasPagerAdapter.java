/*
 * Drives a two-tab pager for expenses: page 0 is a DespesasFragment given the vehicle list, and
 * page 1 is a ListaDespesasFragment. getItem keeps each fragment in a field and returns the same
 * instance on later calls. instantiateItem and destroyItem keep registeredFragments in step with
 * the fragments actually attached. getRegisteredFragment can therefore reach the live fragment for
 * a position, including one FragmentManager restored without calling getItem.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fragment.DespesasFragment;
import com.belvivex.rastreamento.fragment.ListaDespesasFragment;
import com.belvivex.rastreamento.vo.VeiculoVO;

import java.util.List;

public class TabDespesasPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;

    private List<VeiculoVO> listaVeiculos;
    /**
     * Position to live fragment, filled as pages are attached and emptied as they are destroyed.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    private DespesasFragment despesasFragment;
    private ListaDespesasFragment listaDespesasFragment;

    public TabDespesasPagerAdapter(Context context, FragmentManager fm, List<VeiculoVO> listaVeiculos) {
        super(fm);
        mContext = context;
        this.listaVeiculos = listaVeiculos;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment FragmentManager already holds rather than calling
        // getItem, so recording its result captures the instance really on screen.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before delegating so the registry never returns a fragment that is being torn
        // down.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position not currently instantiated.
        return registeredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if(position == 0){
            // Created once; the vehicle list is handed over only at that first creation.
            if(despesasFragment == null) {
                despesasFragment = new DespesasFragment();
                despesasFragment.setListaVeiculos(listaVeiculos);
            }

            return despesasFragment;
        }else
        {
            if(listaDespesasFragment == null){
                listaDespesasFragment = new ListaDespesasFragment();
            }

            return listaDespesasFragment;
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:

                return mContext.getString(R.string.tab_title_nova_despesa);

            case 1:

                return mContext.getString(R.string.tab_title_pesquisar_despesa);
        }
        // Positions without a case have no title.
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at two pages; getItem and getPageTitle cover exactly positions 0 and 1.
        return 2;
    }
}

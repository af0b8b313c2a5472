/*
 * Drives a three-tab pager for routes: page 0 is a PercursoFragment given the vehicle list, page 1
 * a ResumoPercursoFragment and page 2 a TrechoPercursoFragment. Unlike the expense pager, getItem
 * builds a new fragment on each call. FragmentPagerAdapter calls it only when FragmentManager has
 * no fragment for that page. instantiateItem and destroyItem keep registeredFragments matching the
 * attached fragments for lookup through getRegisteredFragment.
 */
package com.belvivex.rastreamento.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fragment.PercursoFragment;
import com.belvivex.rastreamento.fragment.ResumoPercursoFragment;
import com.belvivex.rastreamento.fragment.TrechoPercursoFragment;
import com.belvivex.rastreamento.vo.VeiculoVO;

import java.util.List;

public class TabPercursoPagerAdapter extends FragmentPagerAdapter {
    private Context mContext;

    /**
     * Position to currently attached fragment; entries appear on instantiateItem and disappear on
     * destroyItem.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    private List<VeiculoVO> listaVeiculos;

    public TabPercursoPagerAdapter(Context context, FragmentManager fm, List<VeiculoVO> listaVeiculos) {
        super(fm);
        mContext = context;
        this.listaVeiculos = listaVeiculos;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Records whatever the superclass attached, whether newly created by getItem or restored
        // by FragmentManager.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Dropped from the registry first so lookups stop returning the page before it is
        // destroyed.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Null when the page at that position is not instantiated.
        return registeredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        if(position == 0){
            // Each call makes a new instance and passes it the vehicle list.
            PercursoFragment percursoFragment = new PercursoFragment();
            percursoFragment.setListaVeiculos(listaVeiculos);
            return percursoFragment;
        }else if(position == 1){
            return new ResumoPercursoFragment();
        }
        else {
            // Any position above 1 falls through to the segment fragment; getCount limits
            // positions to 0–2.
            return new TrechoPercursoFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:

                return mContext.getString(R.string.tab_title_mapa);

            case 1:

                return mContext.getString(R.string.tab_title_relatorio);
            case 2:

                return mContext.getString(R.string.tab_title_trecho);
        }
        // Positions outside 0–2 have no title.
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at three pages, matching the branches in getItem and getPageTitle.
        return 3;
    }
}

package com.prilanor.pujia.ui.fragment;

/**
 * A pager page that loads its data when it becomes visible, not when the pager creates it.
 */
public abstract class LazyFragment extends BaseFragment {
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = getUserVisibleHint();
        if (isVisible) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}

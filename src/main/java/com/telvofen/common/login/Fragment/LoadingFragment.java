/*
 * Loading screen whose progress bar is shown by startLoading and hidden by stopLoading. The State
 * enum records which of the two was called last, and loading() reads it back.
 */
package com.telvofen.common.login.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telvofen.common.login.R;
import com.telvofen.common.login.Utils.ThemedInflater;

public class LoadingFragment extends BaseFragment implements ILoadingView {

    private State state = State.DISABLED;
    private ProgressBar progressBar;
    /**
     * Boxed so it stays null when setTheme was never called; it is passed as is to ThemedInflater.
     */
    private Integer themeId;
    private int logoId = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        ThemedInflater themedInflater = new ThemedInflater(inflater, themeId);
        View view = themedInflater.inflate(R.layout.fragment_loading);
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        // The superclass call comes after progressBar is set, so the create-view listener it fires
        // can already start or stop loading; the view it returns is discarded.
        super.onCreateView(inflater, container, savedInstanceState);
        if (logoId != -1) {
            ImageView imageView = (ImageView) view.findViewById(R.id.logo);
            imageView.setImageResource(logoId);
        }
        return view;
    }

    public void setTheme(int themeId) {
        this.themeId = themeId;
    }

    public void startLoading() {
        state = State.ENABLED;
        updateState();
    }


    public void stopLoading() {
        state = State.DISABLED;
        updateState();
    }

    public boolean loading() {
        return state == State.ENABLED;
    }

    /**
     * Dereferences progressBar, so startLoading and stopLoading must not run before onCreateView.
     */
    private void updateState() {
        progressBar.setVisibility(loading() ?  View.VISIBLE :  View.GONE);
    }


    private enum State {
        ENABLED,
        DISABLED
    }

}

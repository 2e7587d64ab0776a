/*
 * Base class for the login fragments. It keeps the instance across configuration changes, notifies
 * one listener when the view is created, and skips transition animations when the view was torn
 * down only for a configuration change.
 */
package com.telvofen.common.login.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * Defaults to a no-op, so onCreateView can call it without a null check.
     */
    LifeCycleListener onCreateView = new NullListener();
    public boolean needAnimation = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        onCreateView.triggered();
        return view;
    }

    public void setOnCreateViewListener(LifeCycleListener listener) {
        onCreateView = listener;
    }

    @Override
    public void onDestroyView() {
        // Recorded before the view is rebuilt, so onCreateAnimation on the recreated view knows
        // whether a configuration change caused the rebuild.
        needAnimation = !getActivity().isChangingConfigurations();
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (needAnimation) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            // An empty Animation replaces the default transition.
            return new Animation() { };
        }
    }

    interface LifeCycleListener{
        void triggered();
    }

    private class NullListener implements LifeCycleListener {
        public void triggered() {

        }
    }
}

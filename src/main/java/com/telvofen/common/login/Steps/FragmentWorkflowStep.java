/*
 * Adapts an Android fragment into a workflow step. The constructor relays bundles the fragment
 * produces to the registered callbacks. It also hooks the container's back button so that execute
 * runs again while the fragment is on top. execute hands the bundle to the fragment, then shows
 * the fragment unless the action is finish or the fragment is already on top.
 */
package com.telvofen.common.login.Steps;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telvofen.common.login.Fragment.IFragmentContainer;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IDataReceiver;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.ResultBundle.IResultProvider;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FragmentWorkflowStep implements IWorkflowStep {

    private final IFragmentContainer fragmentContainer;
    private final Fragment fragment;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();

    public FragmentWorkflowStep(IFragmentContainer fragmentContainer, Fragment fragment) {
        this.fragmentContainer = fragmentContainer;
        this.fragment = fragment;

        // Only fragments that provide results are relayed; the callback list is read at trigger
        // time, so callbacks added later still receive bundles.
        if(fragment instanceof IResultProvider) {
            IResultProvider provider = (IResultProvider)fragment;
            provider.setResultCallback(new IBundleResultCallback() {
                @Override
                public void trigger(IResultBundle bundle) {
                    for(IBundleResultCallback callback : resultCallbacks) {
                        callback.trigger(bundle);
                    }
                }
            });
        }

        this.fragmentContainer.addBackButtonCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle data) {
                if(fragmentContainer.containsOnTop(fragment.getClass().toString())) {
                    execute(data);
                }
            }
        });
    }

    public void execute(IResultBundle bundle)
    {
        if(fragment instanceof IDataReceiver) {
            IDataReceiver receiver = (IDataReceiver)fragment;
            receiver.onDataReceived(bundle);
        }

        // Skipping when already on top avoids pushing the same fragment twice, as when the back
        // button re-executes it; the class name string is the tag for both lookup and insertion.
        if("finish".equals(bundle.getString("action")) ||
                fragmentContainer.containsOnTop(fragment.getClass().toString())) {
            // do nothing
        } else {
            // Dialog fragments are added rather than pushed.
            if(fragment instanceof DialogFragment) {
                fragmentContainer.add(fragment, fragment.getClass().toString());
            } else {
                fragmentContainer.push(fragment, fragment.getClass().toString());
            }
        }
    }


    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }
}

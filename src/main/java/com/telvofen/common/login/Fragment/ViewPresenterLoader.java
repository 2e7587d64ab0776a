/*
 * Wraps a workflow step so that it only runs once its fragment has a view. execute runs the step
 * at once if the view exists; otherwise it pushes the fragment and defers the step until the
 * fragment's view-created listener fires. Results from the step are relayed to this loader's
 * callbacks, except a "move-back" action, which pops the container instead. Back button events
 * re-run execute only while this fragment is the top entry, keyed by its class name.
 */
package com.telvofen.common.login.Fragment;

import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;

import java.util.ArrayList;
import java.util.List;

public class ViewPresenterLoader implements IWorkflowStep {

    private final IWorkflowStep step;
    private final IFragmentContainer fragmentContainer;
    private final BaseFragment fragment;
    private List<IBundleResultCallback> resultCallbacks = new ArrayList<>();
    private OnCreateView onCreateViewListener = new OnCreateView();

    public ViewPresenterLoader(IWorkflowStep step, IFragmentContainer fragmentContainer, BaseFragment fragment) {
        this.step = step;
        this.fragmentContainer = fragmentContainer;
        this.fragment = fragment;
        fragment.setOnCreateViewListener(onCreateViewListener);
        this.fragmentContainer.addBackButtonCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle event) {
                // The class name is the same key that execute uses when pushing the fragment.
                if (fragmentContainer.containsOnTop(fragment.getClass().getName()))
                    execute(event);
            }
        });
        this.step.addResultCallback(new IBundleResultCallback() {
            @Override
            public void trigger(IResultBundle event) {
                if ("move-back".equals(event.getString("action"))) {
                    fragmentContainer.pop();
                } else {
                    for (IBundleResultCallback callback : resultCallbacks) {
                        callback.trigger(event);
                    }
                }
            }
        });
    }

    @Override
    public void execute(IResultBundle bundle) {
        // With a view the step runs now. Without one, the fragment is pushed only if it is not
        // already on top, so a second call while it loads leaves the first bundle pending.
        if (fragment.getView() != null) {
            step.execute(bundle);
        } else if (!fragmentContainer.containsOnTop(fragment.getClass().getName())) {
            // The step runs once the fragment's view has been created
            fragmentContainer.push(fragment, fragment.getClass().getName());
            onCreateViewListener.setBundle(bundle);
        }
    }

    @Override
    public void addResultCallback(IBundleResultCallback callback) {
        resultCallbacks.add(callback);
    }

    private class OnCreateView implements BaseFragment.LifeCycleListener {

        /**
         * Not cleared after use, so any later call of triggered runs the step again with this same
         * bundle.
         */
        private IResultBundle bundle;

        public void setBundle(IResultBundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void triggered() {
            step.execute(bundle);
        }
    }
}

/*
 * Keeps a workflow and a proxy fragment container in a fragment retained across configuration
 * changes, so both outlive activity recreation. Setting a container swaps the proxy's delegate,
 * not the proxy itself, which keeps back button callbacks registered on the proxy.
 */
package com.telvofen.common.login.Fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.telvofen.common.login.Workflow.IWorkflow;

public class WorkflowFragment extends Fragment {

    private IWorkflow workflow;
    private ProxyFragmentContainer fragmentContainer = new ProxyFragmentContainer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void setWorkflow(IWorkflow workflow) {
        this.workflow = workflow;
    }

    public IWorkflow getWorkflow(){
        return workflow;
    }

    public IFragmentContainer getFragmentContainer() {
        return fragmentContainer;
    }

    public void setFragmentContainer(IFragmentContainer fragmentContainer) {
        this.fragmentContainer.setFragmentContainer(fragmentContainer);
    }
}

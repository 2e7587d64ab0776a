/*
 * Contract for a workflow that is started with the list of entries selected for duplication.
 */
package com.telvofen.time.workflows.duplicate;

import com.telvofen.common.login.Workflow.IWorkflow;
import com.telvofen.time.core.model.entity.Entry;

import java.util.ArrayList;

public interface IDuplicationWorkflow extends IWorkflow {
	void start(ArrayList<Entry> selection);
}

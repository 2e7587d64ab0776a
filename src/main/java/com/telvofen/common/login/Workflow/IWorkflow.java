/*
 * Marker interface with no members, serving as the common type of workflows.
 */
package com.telvofen.common.login.Workflow;

public interface IWorkflow {
}

/*
 * Signals that the duplication workflow builder lacks a required dependency.
 */
package com.telvofen.time.workflows.duplicate

class WorkflowConfigurationException(msg: String) : Exception(msg)

/*
 * Builds a navigation graph between workflow steps by attaching result callbacks to them. It keeps
 * one cursor, stepUnderConfiguration, which startFrom sets. Each on... call registers a callback
 * on the cursor that checks the emitted bundle's "action" string (or its "success" flag) and runs
 * the target, then usually moves the cursor to that target so the next call chains from it. For
 * example, startFrom(a).onNext(b).onError(c) runs b when a emits "next", and runs c when b, not a,
 * emits "error". startFrom must come first, because every other method dereferences the cursor.
 */
package com.telvofen.common.login.Flow;

import com.telvofen.common.login.Common.ILog;
import com.telvofen.common.login.Common.SimpleReference;
import com.telvofen.common.login.ResultBundle.IBundleResultCallback;
import com.telvofen.common.login.ResultBundle.IResultBundle;
import com.telvofen.common.login.Steps.IWorkflowStep;

public class Flow {

    private final ILog log;
    /**
     * Cursor that the next on... call attaches to; it is null until startFrom is called, and null
     * again after onNext with a reference.
     */
    private IWorkflowStep stepUnderConfiguration;


    public Flow(ILog log) {
        this.log = log;
    }

    /**
     * Sets the cursor without registering anything; calling it again starts wiring from another
     * step.
     */
    public Flow startFrom(IWorkflowStep step) {
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onSuccess(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                // Unlike the other methods, this one checks the boolean "success" entry rather
                // than the "action" string.
                if (resultBundle.getBoolean("success")) {
                    log.info("Navigation flow. Success step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onNext(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                // Calling equals on the constant means a bundle with no action string simply fails
                // the match instead of throwing.
                if ("next".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Next step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onNext(final SimpleReference<IBundleResultCallback> callback) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("next".equals(resultBundle.getString("action"))) {
                    // get() runs at trigger time, so the reference may be filled after the flow is
                    // built.
                    callback.get().trigger(resultBundle);
                }
            }
        });
        // The cursor is cleared because a callback is not a step to chain from, so any further
        // call needs startFrom first.
        stepUnderConfiguration = null;
        return this;
    }

    public Flow onNext(final IWorkflowStep step, final SimpleReference<IBundleResultCallback> callback) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("next".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Next steps: " + step.getClass().getSimpleName() + " and callback");
                    // The step runs before the referenced callback, and both receive the same
                    // bundle.
                    step.execute(resultBundle);
                    callback.get().trigger(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onSettings(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("settings".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Open IDD settings ");
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onBasicauth(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("basicauth".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Basicauth step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onOAuth2(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("oauth2".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. OAUTH2 step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onError(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("error".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Error step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onCancel(final SimpleReference<IBundleResultCallback> callback) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("cancel".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Cancel step: " + callback.getClass().getSimpleName());
                    callback.get().trigger(resultBundle);
                }
            }
        });
        // The cursor is left unchanged, so the next call attaches to the same step as this cancel
        // handler.
        return this;
    }

    public Flow on(final String action, final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                // Here the action argument is the receiver, so a null action throws
                // NullPointerException when a bundle arrives, not when the flow is built.
                if (action.equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. On " + action + " " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow on(final String[] actions, final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                for(String action : actions) {
                    if (action.equals(resultBundle.getString("action"))) {
                        log.info("Navigation flow. On " + actions + " " + step.getClass().getSimpleName());
                        step.execute(resultBundle);
                        // break stops after the first match, so listing the same action twice
                        // still runs the step once per bundle.
                        break;
                    }
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    /**
     * The "finish" action is also what onNextWithCallback listens for on its target to hand
     * control back.
     */
    public Flow onFinish(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("finish".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Execute finish step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    public Flow onRetry(final String previousStep, final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                // Fires only when the action is "retry" and "previous-step" equals previousStep
                // ignoring case, so "Email" matches "email"; a missing previous-step makes
                // equalsIgnoreCase return false.
                if ("retry".equals(resultBundle.getString("action")) && previousStep.equalsIgnoreCase(resultBundle.getString("previous-step"))) {
                    log.info("Navigation flow. Retry step: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }

    /**
     * Unlike onNext, this also wires the target's "finish" action back to the current step, giving
     * a round trip: a runs b on "next", and b runs a on "finish".
     */
    public Flow onNextWithCallback(final IWorkflowStep step) {
        stepUnderConfiguration.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("next".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Next step with callback: " + step.getClass().getSimpleName());
                    step.execute(resultBundle);
                }
            }
        });
        // The old step is copied into a final local before the cursor moves, because the callback
        // below reads it at trigger time and the field would by then hold the new step.
        final IWorkflowStep previousStep = stepUnderConfiguration;
        // when the new step finishes, control returns to the step that led to it
        step.addResultCallback(new IBundleResultCallback() {
            public void trigger(IResultBundle resultBundle) {
                if ("finish".equals(resultBundle.getString("action"))) {
                    log.info("Navigation flow. Finish step with callback: " + previousStep.getClass().getSimpleName());
                    previousStep.execute(resultBundle);
                }
            }
        });
        stepUnderConfiguration = step;
        return this;
    }
}

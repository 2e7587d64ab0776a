/*
 * Login workflow entry points: start from e-mail entry, start from credentials with prior result
 * data, or log out of OpenID.
 */
package com.telvofen.common.login.Workflow;

import com.telvofen.common.login.ResultBundle.IResultBundle;

public interface ILoginWorkflow extends IWorkflow{

    void startLoginFlowFromEmail();

    void startLoginFlowFromCredentials(IResultBundle data);

    void logOutFromOpenId(IResultBundle data);
}

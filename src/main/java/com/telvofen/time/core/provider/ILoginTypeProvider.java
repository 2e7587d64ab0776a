/*
 * Contract for reporting which login type the application should use.
 */
package com.telvofen.time.core.provider;

import com.telvofen.time.core.entity.LoginType;

public interface ILoginTypeProvider {

    LoginType loginType();
}

/*
 * Supplies a logo drawable resource id, which may depend on the given environment.
 */
package com.telvofen.common.login.Utils.Logo;

import com.telvofen.common.login.Entities.Environment;

public interface ILogoProvider {
    int getLogo(Environment environment);
}

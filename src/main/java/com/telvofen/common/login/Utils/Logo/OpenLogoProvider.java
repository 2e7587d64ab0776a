/*
 * Returns the same drawable resource id for every environment, ignoring the environment argument
 * entirely.
 */
package com.telvofen.common.login.Utils.Logo;

import com.telvofen.common.login.Entities.Environment;
import com.telvofen.common.login.R;

public class OpenLogoProvider implements ILogoProvider {

    @Override
    public int getLogo(Environment environment) {
        return R.drawable.telvofen_logo;
    }
}

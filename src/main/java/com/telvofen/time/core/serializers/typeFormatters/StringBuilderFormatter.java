/*
 * Returns the StringBuilder's current contents; any value that is not a StringBuilder makes the
 * cast throw.
 */
package com.telvofen.time.core.serializers.typeFormatters;

public class StringBuilderFormatter implements ITypeFormatter {
    @Override
    public String format(Object value) {
        return ((StringBuilder)value).toString();
    }
}

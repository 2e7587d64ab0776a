/*
 * A checked exception that names a rejected parameter and, optionally, its value. The two-argument
 * constructor puts the value into the message, and checkValue substitutes placeholders so that
 * null and empty values stay distinguishable in logs. getValue still returns the raw value.
 */
package com.telvofen.time.core.exception;

public class InvalidParamException extends Exception {

    private static final long serialVersionUID = -1496461336177090663L;

    private static final String VALUE_NULL = "<NULL>";
    private static final String VALUE_EMPTY = "<EMPTY>";

    private String param;

    private String value;

    private static String checkValue(String value){
        if (value == null){
            return VALUE_NULL;
        }
        else if (value.isEmpty()){
            return VALUE_EMPTY;
        }
        return value;
    }

    public InvalidParamException(String param, String value) {
        super("Invalid param: " + param + ": " + checkValue(value));
        this.param = param;
        this.value = value;
    }

    /**
     * With this constructor the value stays null, and the message leaves it out entirely.
     */
    public InvalidParamException(String param) {
        super("Invalid param: " + param);
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

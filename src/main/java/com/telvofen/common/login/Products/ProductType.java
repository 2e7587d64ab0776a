/*
 * Names the two products, Open and Time, that the login module can be set up for.
 */
package com.telvofen.common.login.Products;

public enum ProductType {
    Open,
    Time
}

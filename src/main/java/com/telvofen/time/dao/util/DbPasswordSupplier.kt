/*
 * Marks a String supplier as the source of a database password.
 */
package com.telvofen.time.dao.util

import java.util.function.Supplier

interface DbPasswordSupplier : Supplier<String>

/*
 * Sealed registration outcomes: success, the MAC already taken, or failure.
 */
package com.valtavia.core.partner

sealed interface RegisterResult {
    data object Ok : RegisterResult
    data object MacTaken : RegisterResult
    data object Failed : RegisterResult
}

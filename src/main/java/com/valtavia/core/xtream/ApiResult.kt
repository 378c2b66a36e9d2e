/*
 * Callers unwrap Ok with a cast, which throws ClassCastException when the call returned an Error.
 */
package com.valtavia.core.xtream

/**
 * Resultado das chamadas da API Xtream além do login: o valor lido, ou a falha classificada
 * como [AuthResult.Failure]. Um [Error] serve como resultado de qualquer tipo.
 */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>

    data class Error(val failure: AuthResult.Failure) : ApiResult<Nothing>
}

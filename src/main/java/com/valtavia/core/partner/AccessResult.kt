package com.valtavia.core.partner

/** Resultado da consulta de acesso/licença ao servidor. */
sealed interface AccessResult {
    /**
     * Only Ok carries the access info; a refusal carries at most the server's reason.
     */
    data class Ok(val info: AccessInfo) : AccessResult

    /** 401/404: o servidor não conhece esta instalação. */
    data object UnknownDevice : AccessResult

    /** 402: o servidor recusou o acesso; [reason] é o motivo que ele mandou, se mandou. */
    data class Denied(val reason: String?) : AccessResult

    /** Erro de rede, resposta ilegível ou status inesperado. */
    data object QueryFailed : AccessResult
}

package com.valtavia.core.partner

/** Resultado da consulta de acesso/licença ao servidor. */
sealed interface AccessResult {
    /**
     * Other outcomes are not cases here. access returns null for them.
     */
    data class Ok(val info: AccessInfo) : AccessResult

    /** 404: o servidor não conhece esta instalação. */
    data object UnknownDevice : AccessResult
}

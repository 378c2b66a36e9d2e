/*
 * Models the outcome of checking an access code as either Found, with the partner's info, or one
 * of five singleton failures, each carrying a fixed message ready to show in the UI.
 */
package com.valtavia.core.partner

/** Resposta ao conferir um código de acesso (mensagens em pt-BR, prontas para a UI). */
sealed interface AccessCodeResult {
    data class Found(val partner: PartnerInfo) : AccessCodeResult

    /**
     * Because every refusal shares message, callers can display any failure without matching each
     * case.
     */
    sealed interface Failure : AccessCodeResult {
        val message: String
    }

    data object InvalidFormat : Failure {
        override val message = "Código de acesso inválido. Confira e digite de novo."
    }

    data object NotFound : Failure {
        override val message = "Código de acesso não encontrado. Confira com o seu fornecedor."
    }

    data object Inactive : Failure {
        override val message = "Este código de acesso foi desativado. Fale com o seu fornecedor."
    }

    data object TooManyAttempts : Failure {
        override val message = "Muitas tentativas seguidas. Aguarde um minuto e tente de novo."
    }

    data object Unavailable : Failure {
        override val message = "Não foi possível validar o código agora. Verifique a internet e tente de novo."
    }
}

package com.valtavia.core.partner

/**
 * Situação de acesso de uma instalação, como devolvida pelo servidor.
 * licenseEndsAt pode ser null.
 */
data class AccessInfo(
    val access: Access,
    val trialEndsAt: Long,
    val licenseEndsAt: Long?,
    /** Aviso do fornecedor, ou null. */
    val partnerIssue: PartnerIssue?,
)

/*
 * Names two partner problem states as enum constants: Full and Expired.
 */
package com.valtavia.core.partner

enum class PartnerIssue { Full, Expired }

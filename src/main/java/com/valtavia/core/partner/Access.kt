package com.valtavia.core.partner

/** How the user is currently entitled to use ValtaVia. */
enum class Access {
    /**
     * Reordering entries changes their ordinal values and compareTo results.
     */
    Trial,

    License,

    /** Valid partner access code. */
    Partner,

    Expired,
}

package com.selvario.chat

import iS.O
import iS.y

object ChatFlows {
    /**
     * Each flow is created with a null argument, so the type parameter has to stay nullable.
     */
    val stringFlowOne: y<String?> = O.a(null)
    val stringFlowTwo: y<String?> = O.a(null)
    val stringFlowThree: y<String?> = O.a(null)
}

/*
 * Tags a call side as either the CALLER or the CALLEE.
 */
package com.selvario.calls

enum class CallDirection { CALLER, CALLEE }

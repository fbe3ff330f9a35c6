/*
 * An IllegalStateException signalling that this build has no call support.
 */
package com.selvario.calls

class CallsNotInBuildException :
    IllegalStateException("Calls are not in this version of the app")

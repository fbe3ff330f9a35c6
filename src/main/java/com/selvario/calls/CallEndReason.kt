package com.selvario.calls

/** Why a call ended. */
public enum class CallEndReason { ENDED, LOST, NO_ANSWER, BUSY, DECLINED, FAILED, CANCELLED, MISSED }

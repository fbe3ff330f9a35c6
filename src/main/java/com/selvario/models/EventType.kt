package com.selvario.models

/** An analytics event. */
enum class EventType { OTP_SENT, OTP_SENT_FAILED }

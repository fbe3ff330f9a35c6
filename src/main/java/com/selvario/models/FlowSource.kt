package com.selvario.models

/** The screen flow an analytics event comes from. */
enum class FlowSource { CREATE_PASSWORD }

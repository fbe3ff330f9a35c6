package com.selvario.models

/** How the user signs in or up. */
enum class AuthMethod { PHONE_PASSWORD }

package com.selvario.models

import kotlinx.serialization.Serializable

/** A section of the server's payload that the app carries along without reading into it. */
@Serializable
class ThumbnailWrapper

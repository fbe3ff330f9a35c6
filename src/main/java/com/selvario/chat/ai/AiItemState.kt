/*
 * Lists the four states an AI item moves through: sending, streaming, done or failed.
 */
package com.selvario.chat.ai

enum class AiItemState { SENDING, STREAMING, DONE, FAILED }

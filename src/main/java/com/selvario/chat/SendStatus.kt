/*
 * Names three states of a send: in progress, completed, or failed.
 */
package com.selvario.chat

enum class SendStatus { SENDING, SENT, FAILED }

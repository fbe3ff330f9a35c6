package com.selvario.chat.office

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import search2.ChatUpdate

/**
 * ignoreUnknownKeys lets an office payload carry fields besides event and data without failing the
 * parse; isLenient also accepts non-strict JSON such as unquoted strings.
 */
val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * - ChatUpdate.Ready / Closed passed through unchanged.
 * - ChatUpdate.Event with type "chat.office" re-shaped: the inner payload's
 *   `{event, data}` fields become the event's type / payload. If the payload
 *   can't be parsed, the event is dropped.
 * - All other updates are dropped.
 */
fun eventFlow(flow: Flow<ChatUpdate>): Flow<ChatUpdate> = object : Flow<ChatUpdate> {
    override suspend fun collect(collector: FlowCollector<ChatUpdate>) {
        flow.collect(object : FlowCollector<ChatUpdate> {
            override suspend fun emit(value: ChatUpdate) {
                val mapped = when (value) {
                    ChatUpdate.Ready, ChatUpdate.Closed -> value
                    is ChatUpdate.Event -> {
                        if (value.type != "chat.office") null
                        else runCatching {
                            val obj = json.parseToJsonElement(value.payload).jsonObject
                            // "data" is re-serialized as JSON text, so {"event":"x","data":"hi"}
                            // gives type "x" and payload "\"hi\"", quotes included.
                            ChatUpdate.Event(
                                type = obj.getValue("event").jsonPrimitive.content,
                                payload = obj.getValue("data").toString(),
                            )
                        }.getOrNull()
                    }
                    else -> null
                }
                if (mapped != null) {
                    collector.emit(mapped)
                }
            }
        })
    }
}

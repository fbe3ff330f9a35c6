package com.selvario.chat.ai

/** One event dispatched while an answer is streamed. */
sealed interface AiStreamEvent {
    /** `question` frame. */
    data class Question(val message: AiMessage) : AiStreamEvent

    /** `delta` frame: a piece of answer text. */
    data class Delta(val text: String) : AiStreamEvent

    /** `error` frame. */
    data class Failed(val code: String, val message: String) : AiStreamEvent

    /** `reset` frame. */
    data object Reset : AiStreamEvent

    /** `answer` frame. */
    data class Answer(val message: AiMessage) : AiStreamEvent
}

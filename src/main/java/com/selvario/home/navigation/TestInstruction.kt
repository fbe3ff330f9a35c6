package com.selvario.home.navigation

/**
 * Navigation arguments for the test instruction page.
 *
 * - [quizId]   : id of the quiz
 * - [title]    : display title
 * - [testType] : type of the test, "MCQ" by default
 */
@kotlinx.serialization.Serializable
data class TestInstruction(
    val quizId: String,
    val title: String,
    val testType: String = "MCQ"
)

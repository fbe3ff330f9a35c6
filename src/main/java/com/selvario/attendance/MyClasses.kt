package com.selvario.attendance

import kotlinx.serialization.Serializable

/** Classes of a student for the range [from]..[to], with batch and attendance tallies. */
@Serializable
data class MyClasses(
    val student: AttPerson = AttPerson(),
    val from: String = "",
    val to: String = "",
    val total: ClassTally = ClassTally(),
    val batches: List<BatchTally> = emptyList(),
    val classes: List<MyClass> = emptyList(),
    val live: LiveTally? = null,
    private val overall: ClassTally? = null,
    val tz: String = "",
) {
    /** Overall tally; falls back to [total] when no overall tally was sent. */
    val overallTally: ClassTally get() = overall ?: total

    /**
     * Empty only when there are no classes and live is null or has no classes; tallies and batches
     * are not checked.
     */
    val isEmpty: Boolean get() = classes.isEmpty() && live?.classes.isNullOrEmpty()
}

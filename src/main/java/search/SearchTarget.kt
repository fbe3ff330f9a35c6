/*
 * Closed set of target kinds, each carrying its own ids and titles, while None carries nothing; a
 * when over SearchTarget must cover every case.
 */
package search

sealed interface SearchTarget {
    data class Video(val title: String, val itemId: String) : SearchTarget
    data class Pdf(val title: String, val itemId: String) : SearchTarget
    data class Test(val quizId: String, val title: String, val testType: String) : SearchTarget
    data class Course(val courseId: String) : SearchTarget
    data class Package(val packageId: String) : SearchTarget
    data object None : SearchTarget
}

package auth.password

/** The password rules' patterns. */
object PasswordPatterns {
    private val specialChar = Regex("[^A-Za-z0-9\\s]")

    /** Any character that is not a letter, a digit or a space. */
    fun specialCharRegex(): Regex = specialChar
}

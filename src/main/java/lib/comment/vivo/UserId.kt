package lib.comment.vivo

/**
 * The id a conversion plugin reports the user under, and what kind of id it is.
 */
data class UserId(val type: IdType, val id: String)

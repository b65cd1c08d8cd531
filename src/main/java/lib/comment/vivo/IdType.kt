package lib.comment.vivo

enum class IdType {
    OAID_MD5, OTHER
}

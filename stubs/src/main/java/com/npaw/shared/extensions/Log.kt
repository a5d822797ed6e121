// Stand-in for the newer analytics library (the maker's own, not served here): only what ima-analytics calls.
package com.npaw.shared.extensions

object Log {
    class Category(private val name: String) {
        fun verbose(message: String) = println("V/$name: $message")
        fun debug(message: String) = println("D/$name: $message")
    }
}

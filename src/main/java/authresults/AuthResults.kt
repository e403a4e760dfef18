/*
 * Wraps a single token string; of builds the same value as the constructor.
 */
package authresults

data class AuthResults(val token: String) {
    companion object {
        fun of(token: String) = AuthResults(token)
    }
}

/*
 * A two-way outcome callback: success with AuthResults, or error with the failure.
 */
package authcallbacks

import authresults.AuthResults

interface AuthCallback {
    fun success(result: AuthResults)

    fun error(error: Throwable)
}

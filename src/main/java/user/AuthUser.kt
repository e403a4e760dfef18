/*
 * Holds an app name and a user id; tests assign it as an auth instance's current user.
 */
package user

data class AuthUser(val appName: String, val uid: String)

/*
 * Empty token class whose instances compare by identity.
 */
package requests

class RequestToken

/*
 * Pairs a SessionClient with a boolean flag, both fixed at construction.
 */
package listener

import session.SessionClient

class ListenerSession(val client: SessionClient, val flag: Boolean)

/*
 * Holds the given mutable list of request tokens.
 */
package monitor

import requests.RequestToken

class RequestMonitor(val tokens: MutableList<RequestToken>)

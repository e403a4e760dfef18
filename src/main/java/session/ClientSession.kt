/*
 * SessionClient keeps a set of subscriptions. Subscribing twice, or unsubscribing one that is
 * absent, throws IllegalStateException; equality compares ids.
 */
package session

import subscription.Subscription

class ClientSession(val active: Boolean, val client: SessionClient)

class SessionClient {
    val subscriptions = HashSet<Subscription>()

    fun subscribe(subscription: Subscription) = check(subscriptions.add(subscription)) { "Already subscribed: $subscription" }

    fun unsubscribe(subscription: Subscription) = check(subscriptions.remove(subscription)) { "Not subscribed: $subscription" }
}

data class SessionEvent(val payload: Any?)

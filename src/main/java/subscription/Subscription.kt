/*
 * Subscription identified by its id; equal ids mean equal subscriptions.
 */
package subscription

data class Subscription(val id: String)

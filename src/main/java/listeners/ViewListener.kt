/*
 * Value type whose equality compares only the period uid.
 */
package listeners

data class ViewListener(val periodUid: Any)

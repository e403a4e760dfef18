/*
 * Placeholder class with no fields or methods.
 */
package idle

class IdleTask

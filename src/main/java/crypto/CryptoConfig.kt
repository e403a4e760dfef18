/*
 * A marker interface with no members.
 */
package crypto

interface CryptoConfig

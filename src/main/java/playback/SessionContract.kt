/*
 * Empty marker interface for playback sessions.
 */
package playback

interface SessionContract

/*
 * Callbacks for profile installation: a compressed-profile notice, and a result code with extras.
 */
package profile

interface ProfileInstallCallback {
    fun onCompressedProfile()

    fun onProfileInstallResult(resultCode: Int, extras: Any?)
}

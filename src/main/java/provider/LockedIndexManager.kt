package provider

/** A lock that sets up its store on first use; [secondArg] then holds the core.LocalStore. */
abstract class LockedIndexManager {
    var secondArg: Any? = null

    abstract fun checkPreconditionAndSetHandlerInternal()
}

package provider

/** A lock that sets up its store on first use; [store] then holds the core.LocalStore. */
abstract class LockedIndexManager {
    var store: Any? = null

    abstract fun checkPreconditionAndSetHandlerInternal()
}

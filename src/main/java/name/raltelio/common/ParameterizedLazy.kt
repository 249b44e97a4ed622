package name.raltelio.common

/**
 * Like [Lazy], but the value is created from a parameter.
 * @param creator function that takes a parameter and returns a value of the specified type
 * @param T type of object contained within this Lazy
 * @param A type of parameter used to initialize this Lazy
 */
open class ParameterizedLazy<out T, in A>(private var creator: (A) -> T) {
    /**
     * Volatile so the unlocked first check sees a fully published instance.
     */
    @Volatile
    private var instance: T? = null

    fun getInstance(param: A): T = get(param)

    /**
     * Thread-safe way to instantiate variable.
     * @param param parameter to use for creating instance
     * @return a singleton object of type [T]
     */
    operator fun get(param: A): T {
        // param is used only on first creation. Later arguments are ignored.
        if (instance == null) {
            synchronized(this) {
                if (instance == null) {
                    instance = creator.invoke(param)
                }
            }
        }

        // If creator returns null, this throws and the next call runs creator again.
        return instance ?: throw UninitializedPropertyAccessException("instance")
    }
}

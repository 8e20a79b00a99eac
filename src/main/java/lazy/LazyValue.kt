package lazy

/**
 * A value made by [initializer] on its first read (getValue()).
 */
class LazyValue(initializer: () -> Any) : Lazy<Any> by lazy(initializer)

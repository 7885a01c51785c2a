/*
 * An IllegalStateException subtype, visible only inside its module, that carries the given
 * message.
 */
package error

internal class SdkStateException(exception:String) : IllegalStateException(exception)

/*
 * Defines an exception type that carries only a message string, with no cause.
 */
package pro.dorvelio.app.data.repo

class ApiException(message: String) : Exception(message)

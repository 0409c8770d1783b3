/*
 * Carries the SQL endpoint's error message to the caller.
 */
package mx.com.nornelia.bascula

class SqlMovilException(message: String) : Exception(message)

package app.errors

/**
 * A failure to get a credential; type names which one.
 */
abstract class CredentialError(type: String, errorMessage: String?) : DetailedException(type, errorMessage)

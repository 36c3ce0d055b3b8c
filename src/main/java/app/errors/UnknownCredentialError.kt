package app.errors

/**
 * A credential failure of no known type.
 */
class UnknownCredentialError(errorMessage: String?) :
    CredentialError("android.credentials.GetCredentialException.TYPE_UNKNOWN", errorMessage)

/*
 * An IOException subtype, so callers can raise REST failures through I/O error paths.
 */
package com.bralalix.oripa_android_prod.network.rest

import java.io.IOException

class RestApiException(message: String?) : IOException(message)

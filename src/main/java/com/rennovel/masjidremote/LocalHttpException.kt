/*
 * An IOException that carries an integer status code beside its message.
 */
package com.rennovel.masjidremote

import java.io.IOException

class LocalHttpException(val statusCode: Int, message: String) : IOException(message)

/*
 * Models a load as Loading, Success or Error. The out T variance plus Nothing lets Loading and
 * Error stand in for any Resource<T>.
 */
package com.bralatix.healthbag.core.common

sealed class Resource<out T> {
    data object Loading : Resource<Nothing>()
    data class Success<T>(val data: T) : Resource<T>()
    data class Error(
        val message: String,
        val throwable: Throwable? = null,
    ) : Resource<Nothing>()
}

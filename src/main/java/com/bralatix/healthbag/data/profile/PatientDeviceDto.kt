/*
 * Holds one patient device record as kotlinx.serialization decodes it, with @SerialName mapping
 * the snake_case JSON keys onto camelCase properties. Only id, verification_status, status and
 * resolved_name have no default; every other field defaults to null or false, so a payload that
 * leaves them out still decodes.
 */
package com.bralatix.healthbag.data.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If any of the four required keys is missing, decoding fails with a serialization exception. The
 * custom_* and resolved_* values are kept as separate fields, and nothing here derives one from
 * the other or from deviceModel.
 */
@Serializable
data class PatientDeviceDto(
    val id: Int,
    val patient: Int? = null,
    @SerialName("patient_full_name") val patientFullName: String? = null,
    @SerialName("device_model") val deviceModel: DeviceModelCompactDto? = null,
    @SerialName("custom_vendor") val customVendor: String? = null,
    @SerialName("custom_model") val customModel: String? = null,
    @SerialName("custom_kind") val customKind: String? = null,
    @SerialName("custom_connection_type") val customConnectionType: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("serial_number") val serialNumber: String? = null,
    @SerialName("external_identifier") val externalIdentifier: String? = null,
    @SerialName("verification_status") val verificationStatus: String,
    val status: String,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    @SerialName("verified_at") val verifiedAt: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val note: String? = null,
    @SerialName("resolved_vendor") val resolvedVendor: String? = null,
    @SerialName("resolved_model") val resolvedModel: String? = null,
    @SerialName("resolved_name") val resolvedName: String,
    @SerialName("resolved_kind") val resolvedKind: String? = null,
    @SerialName("resolved_connection_type") val resolvedConnectionType: String? = null,
    @SerialName("is_verified") val isVerified: Boolean = false,
)

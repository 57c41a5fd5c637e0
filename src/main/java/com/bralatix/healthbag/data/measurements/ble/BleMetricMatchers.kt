/*
 * Sorts measurement screen metrics into blood pressure, pulse oximetry or ECG families, and single
 * metric codes into finer roles, by matching them against fixed alias sets. Each code is first
 * reduced by normalizedMetricCode, so the sets only need trimmed, lowercase, underscore-separated
 * spellings. The three DTO checks each read the group code, the primary code and every secondary
 * code. The ECG check also scans a free-text string built from codes and names.
 */
package com.bralatix.healthbag.data.measurements.ble

import com.bralatix.healthbag.data.measurements.MeasurementScreenDto

/**
 * The alias sets hold normalized spellings only, so an entry written with a hyphen or a capital
 * letter could never match.
 */
private val BLOOD_PRESSURE_GROUP_CODES = setOf("blood_pressure", "arterial_pressure", "pressure", "bp")
private val SYSTOLIC_CODES = setOf("systolic", "sbp", "systolic_bp", "blood_pressure_systolic")
private val DIASTOLIC_CODES = setOf("diastolic", "dbp", "diastolic_bp", "blood_pressure_diastolic")
private val MEAN_PRESSURE_CODES = setOf("map", "mean", "mean_arterial_pressure", "mean_pressure")
private val PULSE_CODES = setOf("pulse", "heart_rate", "hr", "pulse_rate")
private val PULSE_OXIMETRY_GROUP_CODES = setOf(
    "pulse_oximetry",
    "pulse_oximeter",
    "spo2",
    "oxygen",
    "oxygen_saturation",
    "blood_oxygen",
    "sao2",
    "oximeter",
    "saturation",
)
private val SPO2_CODES = setOf(
    "spo2",
    "oxygen_saturation",
    "blood_oxygen",
    "oxygen_sat",
    "sao2",
    "sat_o2",
    "pulse_oximetry_spo2",
)
private val PERFUSION_CODES = setOf("pai", "pi", "pulse_amplitude_index", "perfusion_index")
private val ECG_GROUP_CODES = setOf("ecg", "ekg", "electrocardiogram", "cardiogram", "heart_ecg")
/**
 * Besides the family names, this set lists ECG result and signal-flag codes, so one matching
 * secondary metric is enough to mark a DTO as ECG.
 */
private val ECG_METRIC_CODES = setOf(
    "ecg",
    "ekg",
    "electrocardiogram",
    "ecg_hr",
    "ecg_heart_rate",
    "ecg_duration",
    "record_time",
    "recording_time",
    "qrs",
    "qtc",
    "pvcs",
    "lead_off",
    "ecg_lead_off",
    "poor_signal",
    "ecg_poor_signal",
)

/**
 * True when any of the three code sources points to blood pressure. MEAN_PRESSURE_CODES is not
 * consulted, so a metric whose only code is "map" does not qualify.
 */
fun MeasurementScreenDto.isBloodPressureMetric(): Boolean {
    val groupCode = metric.groupCode.normalizedMetricCode()
    val primaryCode = metric.primaryMetricCode.normalizedMetricCode()
    val secondaryCodes = metric.secondaryMetrics
        .map { it.code.normalizedMetricCode() }

    return groupCode in BLOOD_PRESSURE_GROUP_CODES ||
        primaryCode in SYSTOLIC_CODES ||
        primaryCode in DIASTOLIC_CODES ||
        secondaryCodes.any { it in DIASTOLIC_CODES || it in SYSTOLIC_CODES }
}

/**
 * Same shape as the blood pressure check, but it goes through the String helpers, which normalize
 * again. For example, a primary code of " Heart-Rate " becomes "heart_rate" and qualifies through
 * PULSE_CODES.
 */
fun MeasurementScreenDto.isPulseOximetryMetric(): Boolean {
    val groupCode = metric.groupCode.normalizedMetricCode()
    val primaryCode = metric.primaryMetricCode.normalizedMetricCode()
    val secondaryCodes = metric.secondaryMetrics
        .map { it.code.normalizedMetricCode() }

    return groupCode in PULSE_OXIMETRY_GROUP_CODES ||
        primaryCode.isSpo2MetricCode() ||
        primaryCode.isPulseMetricCode() ||
        primaryCode.isPerfusionMetricCode() ||
        secondaryCodes.any { secondaryCode ->
            secondaryCode.isSpo2MetricCode() ||
                secondaryCode.isPulseMetricCode() ||
                secondaryCode.isPerfusionMetricCode()
        }
}

fun MeasurementScreenDto.isEcgMetric(): Boolean {
    val groupCode = metric.groupCode.normalizedMetricCode()
    val primaryCode = metric.primaryMetricCode.normalizedMetricCode()
    val secondaryCodes = metric.secondaryMetrics
        .map { it.code.normalizedMetricCode() }
    // Free-text fallback over all codes and names, including Russian abbreviations.
    val textHaystack = buildString {
        append(metric.groupCode)
        append(' ')
        append(metric.groupName)
        append(' ')
        append(metric.primaryMetricCode)
        append(' ')
        append(metric.primaryMetricName)
        metric.secondaryMetrics.forEach { secondary ->
            append(' ')
            append(secondary.code)
            append(' ')
            append(secondary.name)
        }
    }.lowercase()

    // The exact set matches are tried first. The substring tests then accept any marker anywhere
    // in a code or name, so a group code "holter_ecg_v2" passes even though no set lists it. The
    // haystack uses the raw fields, only lowercased, with no trimming and no hyphen replacement.
    return groupCode in ECG_GROUP_CODES ||
        primaryCode in ECG_METRIC_CODES ||
        secondaryCodes.any { it in ECG_METRIC_CODES } ||
        textHaystack.contains("ecg") ||
        textHaystack.contains("ekg") ||
        textHaystack.contains("экг") ||
        textHaystack.contains("электрокарди")
}

/**
 * This is the canonical form for every comparison in this file: "  SpO2-Level " becomes
 * "spo2_level".
 */
fun String.normalizedMetricCode(): String {
    return trim().lowercase().replace('-', '_')
}

fun String.isSystolicMetricCode(): Boolean = normalizedMetricCode() in SYSTOLIC_CODES

fun String.isDiastolicMetricCode(): Boolean = normalizedMetricCode() in DIASTOLIC_CODES

fun String.isMeanPressureMetricCode(): Boolean = normalizedMetricCode() in MEAN_PRESSURE_CODES

fun String.isPulseMetricCode(): Boolean = normalizedMetricCode() in PULSE_CODES

fun String.isSpo2MetricCode(): Boolean = normalizedMetricCode() in SPO2_CODES

fun String.isPerfusionMetricCode(): Boolean = normalizedMetricCode() in PERFUSION_CODES

/**
 * Unlike ECG_METRIC_CODES, this set also accepts generic pulse codes such as "hr", so the same
 * code counts both as a pulse code and as an ECG heart rate code.
 */
fun String.isEcgHeartRateMetricCode(): Boolean = normalizedMetricCode() in setOf(
    "ecg_hr",
    "ecg_heart_rate",
    "heart_rate",
    "hr",
    "pulse",
    "pulse_rate",
)

/**
 * "duration" and "measurement_duration" are accepted here but are absent from ECG_METRIC_CODES, so
 * they do not make isEcgMetric true on their own.
 */
fun String.isEcgDurationMetricCode(): Boolean = normalizedMetricCode() in setOf(
    "ecg_duration",
    "record_time",
    "recording_time",
    "duration",
    "measurement_duration",
)

fun String.isEcgBatteryMetricCode(): Boolean = normalizedMetricCode() in setOf(
    "battery",
    "battery_level",
    "battery_percent",
)

/**
 * Lead-off spellings and poor-signal spellings both fall under this one check.
 */
fun String.isEcgPoorSignalMetricCode(): Boolean = normalizedMetricCode() in setOf(
    "poor_signal",
    "signal_poor",
    "ecg_poor_signal",
    "lead_off",
    "ecg_lead_off",
)

/*
 * Pairs a nullable current rehab case with a list of diagnoses.
 */
package com.bralatix.healthbag.data.profile

data class CurrentDiseaseSectionData(
    val currentRehabCase: RehabCaseDto?,
    val diagnoses: List<DiagnosisDto>
)

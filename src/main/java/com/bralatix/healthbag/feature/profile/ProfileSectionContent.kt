/*
 * Models what a loaded profile section can hold: one case per section kind wrapping that section's
 * data object or list, plus NotReady carrying a description and an optional note. Because the
 * interface is sealed, a when over it can be exhaustive without an else branch.
 */
package com.bralatix.healthbag.feature.profile

import com.bralatix.healthbag.data.profile.AnamnesisQuestionnaireDto
import com.bralatix.healthbag.data.profile.CurrentDiseaseSectionData
import com.bralatix.healthbag.data.profile.EducationMaterialDto
import com.bralatix.healthbag.data.profile.PatientContactDto
import com.bralatix.healthbag.data.profile.PatientDeviceDto
import com.bralatix.healthbag.data.profile.PatientProfileDto
import com.bralatix.healthbag.data.profile.RecommendationsSectionData
import com.bralatix.healthbag.feature.profile.model.ProfileSurveyLink

sealed interface ProfileSectionContent {
    data class Recommendations(val data: RecommendationsSectionData) : ProfileSectionContent
    data class CurrentDisease(val data: CurrentDiseaseSectionData) : ProfileSectionContent
    data class Anamnesis(val data: AnamnesisQuestionnaireDto) : ProfileSectionContent
    /**
     * Unlike the other list cases, Surveys wraps ProfileSurveyLink items from the feature model
     * rather than a data-layer DTO.
     */
    data class Surveys(val data: List<ProfileSurveyLink>) : ProfileSectionContent
    data class MeasurementGuides(val data: List<EducationMaterialDto>) : ProfileSectionContent
    data class PersonalData(val data: PatientProfileDto) : ProfileSectionContent
    data class Devices(val data: List<PatientDeviceDto>) : ProfileSectionContent
    data class Contacts(val data: List<PatientContactDto>) : ProfileSectionContent
    data class NotReady(
        val description: String,
        val note: String? = null
    ) : ProfileSectionContent
}

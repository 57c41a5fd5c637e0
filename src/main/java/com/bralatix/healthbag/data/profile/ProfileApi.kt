/*
 * Declares the patient profile HTTP endpoints as Retrofit suspend functions; paths resolve against
 * the Retrofit base URL, and each call returns the decoded body or throws when the request fails.
 */
package com.bralatix.healthbag.data.profile

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface ProfileApi {
    @GET("api/v1/patients/me/profile/")
    suspend fun myProfile(): PatientProfileDto

    @GET("api/v1/patients/me/profile-home/")
    suspend fun myProfileHome(): PatientProfileHomeEnvelopeDto

    @GET("api/v1/questionnaires/my/anamnesis/")
    suspend fun myAnamnesis(): AnamnesisQuestionnaireDto

    /**
     * Same path as the GET above; the answers go in the request body and the questionnaire comes
     * back in the same type.
     */
    @PUT("api/v1/questionnaires/my/anamnesis/")
    suspend fun submitMyAnamnesis(
        @Body body: PatientAnamnesisSubmitRequestDto,
    ): AnamnesisQuestionnaireDto

    @GET("api/v1/patients/me/contacts/")
    suspend fun myContacts(): List<PatientContactDto>

    @GET("api/v1/rehab-cases/my/current/")
    suspend fun myCurrentRehabCase(): RehabCaseDto

    @GET("api/v1/diagnoses/my/")
    suspend fun myDiagnoses(): List<DiagnosisDto>

    @GET("api/v1/recommendations/my/")
    suspend fun myRecommendations(): List<RecommendationDto>

    @GET("api/v1/education/my/")
    suspend fun myEducation(): List<EducationMaterialDto>

    /**
     * Unlike the other list endpoints, devices come wrapped in a paginated response.
     */
    @GET("api/v1/devices/my/")
    suspend fun myDevices(): PaginatedResponseDto<PatientDeviceDto>

    @POST("api/v1/devices/my/complete-onboarding/")
    suspend fun completeDevicesOnboarding(): CompleteDevicesOnboardingDto
}

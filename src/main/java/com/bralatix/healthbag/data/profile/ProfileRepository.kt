/*
 * Wraps the patient-profile calls on ProfileApi into Resource results, turning thrown exceptions
 * into Resource.Error with a user-facing Russian message instead of letting them escape. Section
 * loaders that need two endpoints start both requests concurrently and wait for both results.
 * Private helpers treat HTTP 404 as "nothing there" (null or an empty list) and rethrow other HTTP
 * errors, which the public method's catch then converts. Device and guide lists are sorted before
 * they are returned.
 */
package com.bralatix.healthbag.data.profile

import com.bralatix.healthbag.core.common.Resource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import retrofit2.HttpException

class ProfileRepository(private val profileApi: ProfileApi) {
    /**
     * Builds a fresh DTO from the response's profile, current rehab case and sections fields.
     */
    suspend fun loadProfileHome(): Resource<PatientProfileHomeDto> {
        return try {
            val response = profileApi.myProfileHome()
            Resource.Success(
                PatientProfileHomeDto(
                    profile = response.profile,
                    currentRehabCase = response.currentRehabCase,
                    sections = response.sections,
                ),
            )
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить профиль пациента", exception)
        }
    }

    suspend fun loadRecommendationsSection(): Resource<RecommendationsSectionData> {
        return try {
            // Both async children belong to this scope, so if one fails the other is cancelled and
            // the exception reaches the surrounding catch, producing a single Error.
            coroutineScope {
                // A 404 for the rehab case gives null here, so the section still succeeds with
                // only recommendations.
                val rehabCaseDeferred = async { loadCurrentRehabCaseOrNull() }
                val recommendationsDeferred = async { loadRecommendationsOrEmpty() }
                Resource.Success(
                    RecommendationsSectionData(
                        currentRehabCase = rehabCaseDeferred.await(),
                        recommendations = recommendationsDeferred.await(),
                    ),
                )
            }
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить рекомендации", exception)
        }
    }

    suspend fun loadCurrentDiseaseSection(): Resource<CurrentDiseaseSectionData> {
        return try {
            coroutineScope {
                // Same concurrent pattern as the recommendations section: a missing rehab case or
                // missing diagnoses degrade to null or empty, while other failures fail the whole
                // section.
                val rehabCaseDeferred = async { loadCurrentRehabCaseOrNull() }
                val diagnosesDeferred = async { loadDiagnosesOrEmpty() }
                Resource.Success(
                    CurrentDiseaseSectionData(
                        currentRehabCase = rehabCaseDeferred.await(),
                        diagnoses = diagnosesDeferred.await(),
                    ),
                )
            }
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить информацию о заболевании", exception)
        }
    }

    suspend fun loadAnamnesisSection(): Resource<AnamnesisQuestionnaireDto> {
        return try {
            Resource.Success(profileApi.myAnamnesis())
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить медицинский анамнез", exception)
        }
    }

    suspend fun loadPersonalData(): Resource<PatientProfileDto> {
        return try {
            Resource.Success(profileApi.myProfile())
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить персональные данные", exception)
        }
    }

    suspend fun loadContacts(): Resource<List<PatientContactDto>> {
        return try {
            Resource.Success(profileApi.myContacts())
        } catch (exception: HttpException) {
            // Only a 404 leads to the profile fallback; any other HTTP status returns an error at
            // once.
            if (exception.code() != 404) return Resource.Error(
                "Не удалось загрузить контакты родственников",
                exception
            )
            // No contacts endpoint result: fall back to the contacts embedded in the profile.
            try {
                Resource.Success(profileApi.myProfile().contacts)
            } catch (fallbackException: Exception) {
                Resource.Error("Не удалось загрузить контакты родственников", fallbackException)
            }
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить контакты родственников", exception)
        }
    }

    suspend fun loadDevices(): Resource<List<PatientDeviceDto>> {
        return try {
            val response = profileApi.myDevices()
            // Primary devices come first, then verified ones, then by case-insensitive name, with
            // id as the last tie-breaker; for example, an unverified primary device sorts ahead of
            // a verified non-primary one.
            Resource.Success(
                response.results.sortedWith(
                    compareByDescending<PatientDeviceDto> { it.isPrimary }
                        .thenByDescending { it.isVerified }
                        .thenBy { it.resolvedName.lowercase() }
                        .thenBy { it.id },
                ),
            )
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить список устройств", exception)
        }
    }

    suspend fun loadMeasurementGuides(): Resource<List<EducationMaterialDto>> {
        return try {
            // Ascending sortOrder with id breaking ties, so sortOrder 1/id 7 comes before
            // sortOrder 1/id 9, which comes before sortOrder 2/id 3.
            val materials = profileApi.myEducation().sortedWith(
                compareBy<EducationMaterialDto> { it.sortOrder }
                    .thenBy { it.id },
            )
            Resource.Success(materials)
        } catch (exception: Exception) {
            Resource.Error("Не удалось загрузить инструкции по измерениям", exception)
        }
    }

    private suspend fun loadCurrentRehabCaseOrNull(): RehabCaseDto? {
        return try {
            profileApi.myCurrentRehabCase()
        } catch (exception: HttpException) {
            // Non-404 errors are rethrown so the calling section's coroutineScope fails and its
            // catch reports the error.
            if (exception.code() == 404) return null
            throw exception
        }
    }

    private suspend fun loadDiagnosesOrEmpty(): List<DiagnosisDto> {
        return try {
            profileApi.myDiagnoses()
        } catch (exception: HttpException) {
            // An empty list lets the disease section render with the rehab case alone.
            if (exception.code() == 404) return emptyList()
            throw exception
        }
    }

    private suspend fun loadRecommendationsOrEmpty(): List<RecommendationDto> {
        return try {
            profileApi.myRecommendations()
        } catch (exception: HttpException) {
            // An empty list lets the recommendations section render with the rehab case alone.
            if (exception.code() == 404) return emptyList()
            throw exception
        }
    }
}

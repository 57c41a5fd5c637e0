/*
 * Turns each ProfileApi call into a Resource, so callers get either Resource.Success with the
 * payload or Resource.Error with a Russian message for the user plus the cause. HTTP failures show
 * the server's error body through extractHttpMessage. The two anamnesis calls also report
 * SerializationException separately. The methods share no state other than the api and can be
 * called in any order.
 */
package com.bralatix.healthbag.data.profile

import com.bralatix.healthbag.core.common.Resource
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

class OnboardingRepository(private val api: ProfileApi) {

    suspend fun loadHome(): Resource<PatientProfileHomeEnvelopeDto> = try {
        Resource.Success(api.myProfileHome())
    } catch (e: HttpException) {
        Resource.Error(extractHttpMessage(e, "Не удалось загрузить onboarding"), e)
    } catch (e: Exception) {
        Resource.Error("Не удалось загрузить onboarding", e)
    }

    suspend fun loadDevices(): Resource<List<PatientDeviceDto>> = try {
        // Only the results list is returned, so the rest of the device response is dropped.
        Resource.Success(api.myDevices().results)
    } catch (e: HttpException) {
        Resource.Error(extractHttpMessage(e, "Не удалось загрузить устройства пациента"), e)
    } catch (e: Exception) {
        Resource.Error("Не удалось загрузить устройства пациента", e)
    }

    suspend fun loadAnamnesis(): Resource<AnamnesisQuestionnaireDto> = try {
        Resource.Success(api.myAnamnesis())
    } catch (e: HttpException) {
        Resource.Error(extractHttpMessage(e, "Не удалось загрузить анамнез"), e)
    } catch (e: SerializationException) {
        Resource.Error("Анамнез получен, но ответ сервера не удалось разобрать.", e)
    } catch (e: Exception) {
        Resource.Error("Не удалось загрузить анамнез", e)
    }

    suspend fun completeDevicesOnboarding(): Resource<Boolean> = try {
        // Only the isCompleted flag reaches the caller.
        Resource.Success(api.completeDevicesOnboarding().isCompleted)
    } catch (e: HttpException) {
        Resource.Error(extractHttpMessage(e, "Не удалось завершить этап устройств"), e)
    } catch (e: Exception) {
        Resource.Error("Не удалось завершить этап устройств", e)
    }

    suspend fun submitAnamnesis(answers: List<QuestionnaireAnswerUpsertDto>): Resource<AnamnesisQuestionnaireDto> = try {
        Resource.Success(
            api.submitMyAnamnesis(
                PatientAnamnesisSubmitRequestDto(
                    answers,
                    true,
                )
            )
        )
    } catch (e: HttpException) {
        Resource.Error(extractHttpMessage(e, "Не удалось сохранить анамнез"), e)
    } catch (e: SerializationException) {
        // Decoding the reply fails only after the server has answered, so the message says the
        // answers may already be stored.
        Resource.Error("Анамнез, вероятно, сохранился, но ответ сервера пришёл в несовместимом формате.", e)
    } catch (e: Exception) {
        Resource.Error("Не удалось сохранить анамнез", e)
    }

    // Prefers the server's error body; falls back to the given text with the HTTP code.
    private fun extractHttpMessage(exception: HttpException, fallback: String): String {
        // Reading the error body can throw, and runCatching turns that failure into null so the
        // fallback is used.
        val body = runCatching { exception.response()?.errorBody()?.string() }.getOrNull()
        // A blank body on a 404 from loadAnamnesis gives "Не удалось загрузить анамнез (HTTP
        // 404)". A non-blank body is returned exactly as the server sent it.
        return if (body.isNullOrBlank()) "$fallback (HTTP ${exception.code()})" else body
    }
}

package com.bralatix.healthbag.feature.profile.sections

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.platform.LocalContext
import com.bralatix.healthbag.core.common.toUiDateOrDash
import com.bralatix.healthbag.core.files.AuthenticatedDownloadLauncher
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.data.profile.AnamnesisQuestionnaireDto
import com.bralatix.healthbag.data.profile.CurrentDiseaseSectionData
import com.bralatix.healthbag.data.profile.EducationMaterialDto
import com.bralatix.healthbag.data.profile.PatientContactDto
import com.bralatix.healthbag.data.profile.PatientDeviceDto
import com.bralatix.healthbag.data.profile.PatientProfileDto
import com.bralatix.healthbag.data.profile.RecommendationsSectionData
import com.bralatix.healthbag.feature.profile.components.EmptyStateCard
import com.bralatix.healthbag.feature.profile.components.ProfileKeyValueCard
import com.bralatix.healthbag.feature.profile.components.SectionTextCard
import com.bralatix.healthbag.feature.profile.model.ProfileSurveyLink
import com.bralatix.healthbag.feature.profile.model.buildRehabPeriod
import com.bralatix.healthbag.feature.profile.model.orDash

// The list items of each profile section; an empty section shows its empty-state card.

fun LazyListScope.recommendationsSectionItems(data: RecommendationsSectionData) {
    data.currentRehabCase?.let { case ->
        item { ProfileKeyValueCard(case.title, listOf("Период" to buildRehabPeriod(case), "Инструкции врача" to case.doctorInstructions.orDash())) }
    }
    if (data.recommendations.isEmpty()) {
        item {
            EmptyStateCard("Рекомендации", "Сейчас у пациента нет доступных рекомендаций.")
        }
    }
    items(data.recommendations, key = { it.id }) { recommendation ->
        SectionTextCard(recommendation.title, recommendation.description.orDash())
    }
}

fun LazyListScope.currentDiseaseSectionItems(data: CurrentDiseaseSectionData) {
    data.currentRehabCase?.let { case ->
        item {
            ProfileKeyValueCard(
                case.title,
                listOf(
                    "Статус" to case.status,
                    "Период" to buildRehabPeriod(case),
                    "Состояние" to case.currentConditionDescription.orDash(),
                    "Цель" to case.rehabGoal.orDash(),
                ),
            )
        }
    }
    if (data.diagnoses.isEmpty()) {
        item {
            EmptyStateCard("Диагнозы", "Нет доступных диагнозов для отображения пациенту.")
        }
    }
    items(data.diagnoses, key = { it.id }) { diagnosis ->
        SectionTextCard(
            diagnosis.displayTitle ?: diagnosis.customTitle ?: diagnosis.icd10?.title.orDash(),
            listOfNotNull(diagnosis.icd10?.code, diagnosis.diagnosedAt.toUiDateOrDash(), diagnosis.notes).joinToString(" · "),
        )
    }
}

fun LazyListScope.anamnesisSectionItems(data: AnamnesisQuestionnaireDto) {
    val questions = data.sections.flatMap { it.questions }
    if (questions.isEmpty()) {
        item {
            EmptyStateCard("Медицинский анамнез", "Для пациента пока нет доступных вопросов анамнеза.")
        }
    }
    data.sections.filter { it.questions.isNotEmpty() }.forEach { section ->
        item(key = "section-" + section.code) {
            ProfileKeyValueCard(section.title, section.questions.map { it.label to it.answer?.answerDisplay.orDash() })
        }
    }
}

fun LazyListScope.surveysSectionItems(data: List<ProfileSurveyLink>) {
    items(data, key = { it.code }) { link -> SectionTextCard(link.title, link.description) }
}

fun LazyListScope.personalDataSectionItems(data: PatientProfileDto) {
    item {
        ProfileKeyValueCard(
            "Мои данные",
            listOf(
                "ФИО" to data.fullName.orDash(),
                "Дата рождения" to data.dateOfBirth.toUiDateOrDash(),
                "Телефон" to data.phone.orDash(),
                "Email" to data.email.orDash(),
            ),
        )
    }
}

fun LazyListScope.contactsSectionItems(data: List<PatientContactDto>) {
    if (data.isEmpty()) {
        item {
            EmptyStateCard("Контакты родственников", "Контакты родственников пока не добавлены.")
        }
    }
    items(data, key = { it.id }) { contact ->
        ProfileKeyValueCard(
            contact.fullName,
            listOf("Кем приходится" to contact.relation.orDash(), "Телефон" to contact.phone.orDash(), "Email" to contact.email.orDash()),
        )
    }
}

fun LazyListScope.devicesSectionItems(data: List<PatientDeviceDto>) {
    if (data.isEmpty()) {
        item {
            EmptyStateCard("Подключенные устройства", "У пациента пока нет добавленных устройств.")
        }
    }
    items(data, key = { it.id }) { device ->
        ProfileKeyValueCard(
            device.resolvedName,
            listOf(
                "Модель" to device.resolvedModel.orDash(),
                "Статус" to device.status,
                "Проверено" to if (device.isVerified) "Да" else "Нет",
            ),
        )
    }
}

fun LazyListScope.measurementGuideSectionItems(data: List<EducationMaterialDto>) {
    if (data.isEmpty()) {
        item {
            EmptyStateCard("Инструкции по измерениям", "Для пациента пока нет опубликованных материалов.")
        }
    }
    items(data, key = { it.id }) { material ->
        val context = LocalContext.current
        SectionTextCard(material.title, material.description.orDash())
        material.fileUrl?.let { url ->
            HBButton(
                text = "Скачать «${material.title}»",
                onClick = { AuthenticatedDownloadLauncher(context).download(url = url, title = material.title) },
            )
        }
    }
}

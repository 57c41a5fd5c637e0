/*
 * Snapshot of everything the survey run screen shows, held in the view model's StateFlow and
 * replaced with a copy on each change; it starts out loading, with an empty form and no
 * definition, session or result.
 */
package com.bralatix.healthbag.feature.surveys

import com.bralatix.healthbag.data.questionnaires.QuestionnaireDefinitionDto
import com.bralatix.healthbag.data.questionnaires.QuestionnaireResultListItemDto
import com.bralatix.healthbag.data.questionnaires.QuestionnaireResultUi
import com.bralatix.healthbag.data.questionnaires.QuestionnaireSessionDto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * formValues holds raw answers keyed by question code; each successful load or completion leaves
 * either session or result null.
 */
data class SurveyRunUiState(
    val isLoading: Boolean = true,
    val isSaving: Boolean = false,
    val isCompleting: Boolean = false,
    val definition: QuestionnaireDefinitionDto? = null,
    val session: QuestionnaireSessionDto? = null,
    val result: QuestionnaireResultUi? = null,
    val resultHistory: List<QuestionnaireResultListItemDto> = emptyList(),
    val formValues: JsonObject = buildJsonObject { },
    val errorMessage: String? = null,
)

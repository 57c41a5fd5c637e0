/*
 * Draws the patient profile home screen from the view model's state: a centered spinner while
 * loading, an error card with a retry button when an error message is set, and otherwise a
 * scrolling list of cards built from the loaded data. ProfileScreen only collects the state and
 * picks a branch, while ProfileHomeContent lays the list over a header background image. Every
 * card but logout passes a fixed route string to onOpenRoute, so the caller decides how to
 * navigate. Count subtitles come from buildCountSubtitle, which is given zero, one, few and many
 * forms.
 */
package com.bralatix.healthbag.feature.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.material.icons.outlined.FamilyRestroom
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bralatix.healthbag.R
import com.bralatix.healthbag.core.ui.components.HBButton
import com.bralatix.healthbag.core.ui.components.HBCard
import com.bralatix.healthbag.core.ui.components.VerticalScrollShadows
import com.bralatix.healthbag.core.ui.theme.HBColors
import com.bralatix.healthbag.data.profile.PatientProfileHomeDto
import com.bralatix.healthbag.feature.profile.components.ProfileActionCard
import com.bralatix.healthbag.feature.profile.components.ProfileSummaryCard
import com.bralatix.healthbag.feature.profile.components.ProfileTrailingMode
import com.bralatix.healthbag.feature.profile.model.buildCountSubtitle

/**
 * Entry point for the profile tab: state comes from viewModel, and the two callbacks are forwarded
 * unchanged to the content.
 */
@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    onOpenRoute: (String) -> Unit,
    onLogout: () -> Unit
) {
    // Recomposes the screen whenever the view model emits a new state value.
    val uiState by viewModel.uiState.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
    ) {
        // The branch order sets priority: loading wins over an error, and an error wins over data.
        // A state that is not loading, has no error and has null data draws only the background.
        if (uiState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (uiState.errorMessage != null) {
            // The error card sits in a padded LazyColumn, so a long error text can still be
            // scrolled.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    HBCard(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = "Не удалось загрузить профиль",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(modifier = Modifier.size(8.dp))
                        // uiState is a delegated property, so the null check above gives no smart
                        // cast and the value is read again. The fallback text shows only if that
                        // second read is null.
                        Text(
                            text = uiState.errorMessage ?: "Ошибка загрузки",
                            color = HBColors.MutedForeground,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.size(16.dp))
                        // The retry button calls loadProfile directly through a method reference.
                        // Any change back to the loading or data branch comes only from the state
                        // it then emits.
                        HBButton(
                            text = "Повторить",
                            onClick = viewModel::loadProfile,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
        } else if (uiState.data != null) {
            // For the same delegated-property reason, data is read again with !! after the null
            // check.
            ProfileHomeContent(
                data = uiState.data!!,
                onOpenRoute = onOpenRoute,
                onLogout = onLogout
            )
        }

    }
}

@Composable
private fun ProfileHomeContent(
    data: PatientProfileHomeDto,
    onOpenRoute: (String) -> Unit,
    onLogout: () -> Unit
) {
    // sections is read once and feeds both the count subtitles and the boolean subtitles below.
    val sections = data.sections

    // Layers a header image under a content panel. The panel starts 118 dp from the top, so that
    // strip of the image stays visible, and clipping to the extraLarge shape rounds the panel's
    // corners over the image.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(HBColors.Background)
    ) {
        // Фон, не участвует в scroll
        Image(
            painter = painterResource(R.drawable.main_bg),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .size(1.dp, 228.dp),
            contentScale = ContentScale.Crop
        )

        // Контент поверх фона
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 118.dp)
                .clip(MaterialTheme.shapes.extraLarge)
                .background(HBColors.Background)
        ) {
            // Wraps the list so VerticalScrollShadows, added after it, draws on top of the
            // scrolling content at both edges.
            Box(modifier = Modifier.fillMaxSize()) {
                // Items are spaced 10 dp apart. Each Spacer item adds 8 dp on top of that spacing,
                // so a gap between card groups is 10 + 8 + 10 = 28 dp.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The summary card comes first and takes the whole dto, not just the sections.
                    item { ProfileSummaryCard(data = data) }

                    item {
                        // All four subtitle forms are built before the call, each with the count
                        // already filled in. buildCountSubtitle only chooses among them, and the
                        // zero form is the one with no number.
                        ProfileActionCard(
                            title = "Рекомендации и инструкции врача",
                            subtitle = buildCountSubtitle(
                                count = sections.recommendationsCount,
                                zero = "Рекомендации пока не назначены",
                                one = "1 рекомендация",
                                few = "${sections.recommendationsCount} рекомендации",
                                many = "${sections.recommendationsCount} рекомендаций"
                            ),
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/recommendations") }
                        )
                    }

                    item {
                        // Same count pattern as recommendations, driven by diagnosesCount. The
                        // card opens its route even when the count is zero.
                        ProfileActionCard(
                            title = "Текущее заболевание",
                            subtitle = buildCountSubtitle(
                                count = sections.diagnosesCount,
                                zero = "Диагнозы пока недоступны",
                                one = "1 диагноз",
                                few = "${sections.diagnosesCount} диагноза",
                                many = "${sections.diagnosesCount} диагнозов"
                            ),
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/current_disease") }
                        )
                    }

                    item {
                        // hasAnamnesis changes only the subtitle text. The route is the same
                        // whether or not the anamnesis exists.
                        ProfileActionCard(
                            title = "Медицинский анамнез",
                            subtitle = if (sections.hasAnamnesis) "Анамнез" else "Пройти опрос",
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/anamnesis") }
                        )
                    }

                    // This card and the measurements card use fixed subtitles and do not depend on
                    // the loaded sections.
                    item {
                        ProfileActionCard(
                            title = "Опросы",
                            subtitle = "Краткая и полная оценка состояния здоровья",
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/surveys") }
                        )
                    }

                    item {
                        ProfileActionCard(
                            title = "Мои измерения",
                            subtitle = "Динамика и история показаний",
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/measurements") }
                        )
                    }

                    // hasMeasurementGuides only swaps the subtitle, and the card stays clickable
                    // when no materials exist.
                    item {
                        ProfileActionCard(
                            title = "Как проводить измерения",
                            subtitle = if (sections.hasMeasurementGuides) "Видео, текст и PDF-инструкции" else "Материалы пока отсутствуют",
                            trailingMode = ProfileTrailingMode.CHEVRON,
                            onClick = { onOpenRoute("profile/measurement_guide") }
                        )
                    }

                    // Separates the medical section cards from the account group below.
                    item { Spacer(modifier = Modifier.height(8.dp)) }

                    item {
                        // Account cards use CUSTOM_ICON with a leading icon and one shared tint,
                        // while the medical cards above use CHEVRON with no leading icon.
                        ProfileActionCard(
                            title = "Мои данные",
                            subtitle = "Профиль пациента и медицинские сведения",
                            trailingMode = ProfileTrailingMode.CUSTOM_ICON,
                            leadingIcon = Icons.Outlined.Settings,
                            leadingTint = Color(0xFF42526E),
                            onClick = { onOpenRoute("profile/personal_data") }
                        )
                    }

                    item {
                        // hasDevices only switches between two subtitle texts and does not change
                        // the route.
                        ProfileActionCard(
                            title = "Подключенные устройства",
                            subtitle = if (sections.hasDevices) "Список устройств пациента" else "Устройства пока не добавлены",
                            trailingMode = ProfileTrailingMode.CUSTOM_ICON,
                            leadingIcon = Icons.Outlined.DevicesOther,
                            leadingTint = Color(0xFF42526E),
                            onClick = { onOpenRoute("profile/devices") }
                        )
                    }

                    item {
                        // Same count pattern again, driven by contactsCount, with its own zero,
                        // one, few and many wording.
                        ProfileActionCard(
                            title = "Мои родственники",
                            subtitle = buildCountSubtitle(
                                count = sections.contactsCount,
                                zero = "Контакты родственников пока не добавлены",
                                one = "1 контакт",
                                few = "${sections.contactsCount} контакта",
                                many = "${sections.contactsCount} контактов"
                            ),
                            trailingMode = ProfileTrailingMode.CUSTOM_ICON,
                            leadingIcon = Icons.Outlined.FamilyRestroom,
                            leadingTint = Color(0xFF42526E),
                            onClick = { onOpenRoute("profile/contacts") }
                        )
                    }

                    item { Spacer(modifier = Modifier.height(8.dp)) }

                    item {
                        // Logout is the only card with a null subtitle. It calls onLogout directly
                        // instead of passing a route.
                        ProfileActionCard(
                            title = "Выйти из аккаунта",
                            subtitle = null,
                            trailingMode = ProfileTrailingMode.CUSTOM_ICON,
                            leadingIcon = Icons.Outlined.Logout,
                            leadingTint = Color(0xFF42526E),
                            onClick = onLogout
                        )
                    }

                    // The two trailing spacers plus the spacing around them and the 28 dp bottom
                    // padding leave 10 + 8 + 10 + 8 + 28 = 64 dp below the logout card.
                    item { Spacer(modifier = Modifier.height(8.dp)) }

                    item { Spacer(modifier = Modifier.height(8.dp)) }
                }

                // Градиент пролистывания
                VerticalScrollShadows(topColor = HBColors.Background, bottomColor = HBColors.Background)
            }
        }
    }
}

package com.bralatix.healthbag.feature.profile.sections

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.bralatix.healthbag.feature.profile.components.EmptyStateCard

// Shared empty-state list items shown by the profile sections when they have nothing to display.
object `ComposableSingletons$ProfileSectionContentKt` {
    /**
     * Each empty-state item is built once and reused, because its title and message are fixed
     * strings and the item scope is never read. The integer passed to composableLambdaInstance is
     * the group key and must stay unique among these lambdas.
     */
    internal val `lambda$1720787540`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1720787540, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            // Reached when the changed flags masked with 17 differ from 16 or the composer cannot
            // skip. Otherwise the card is not emitted again.
            EmptyStateCard("Диагнозы", "Нет доступных диагнозов для отображения пациенту.", composer, 54)
        } else {
            // Skipping must still close the current group so the composer stays aligned with the
            // slot table.
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Same pattern as above, with its own key.
     */
    internal val `lambda$-1547551462`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1547551462, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            EmptyStateCard("Контакты родственников", "Контакты родственников пока не добавлены.", composer, 54)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$1737385513`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1737385513, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            EmptyStateCard("Медицинский анамнез", "Для пациента пока нет доступных вопросов анамнеза.", composer, 54)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$-560163410`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-560163410, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            EmptyStateCard("Рекомендации", "Сейчас у пациента нет доступных рекомендаций.", composer, 54)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$683227176`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(683227176, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            EmptyStateCard("Подключенные устройства", "У пациента пока нет добавленных устройств.", composer, 54)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$2089060967`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(2089060967, false) { _: LazyItemScope, composer: Composer, changed: Int ->
        if (changed and 17 != 16 || !composer.skipping) {
            EmptyStateCard("Инструкции по измерениям", "Для пациента пока нет опубликованных материалов.", composer, 54)
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<LazyItemScope, Composer, Int, Unit>
}

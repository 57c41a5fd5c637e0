/*
 * Enumerates the profile sections, each carrying the title text shown for it, with declaration
 * order fixing ordinals and entries order.
 */
package com.bralatix.healthbag.feature.profile

enum class ProfileSection(val title: String) {
    RECOMMENDATIONS("Рекомендации и инструкции врача"),
    CURRENT_DISEASE("Текущее заболевание"),
    ANAMNESIS("Медицинский анамнез"),
    SURVEYS("Опросы"),
    MEASUREMENT_GUIDE("Как проводить измерения"),
    PERSONAL_DATA("Мои данные"),
    DEVICES("Подключенные устройства"),
    CONTACTS("Мои родственники")
}

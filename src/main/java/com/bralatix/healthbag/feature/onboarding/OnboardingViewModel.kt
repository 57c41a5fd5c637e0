package com.bralatix.healthbag.feature.onboarding

/**
 * Questions per anamnesis page. For example, 7 questions need 3 pages of 3, 3 and 1.
 */
private const val QUESTIONS_PER_PAGE = 3

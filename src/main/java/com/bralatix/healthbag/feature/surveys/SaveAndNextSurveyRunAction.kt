package com.bralatix.healthbag.feature.surveys

import kotlin.jvm.internal.FunctionReferenceImpl

private class SaveAndNextSurveyRunAction(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SurveyRunViewModel::class.java, "saveAndNext", "saveAndNext()V", 0),
    () -> Unit {
    /**
     * The receiver must be a SurveyRunViewModel, or invoke fails the cast.
     */
    override fun invoke() = (receiver as SurveyRunViewModel).saveAndNext()
}

/*
 * Turns a single-lead ECG sample stream into a heart rate, R-R interval statistics, rhythm
 * screening sentences and a signal-quality score, all packed into one EcgSignalAnalysis. analyze
 * runs a fixed pipeline: baseline removal and smoothing, then a five-point derivative that is
 * squared and averaged into an energy curve, threshold-based R-peak detection, and finally R-R and
 * QRS-width measurements. assessSignalQuality turns those intermediate signals into a confidence
 * score, and that score decides whether buildSuspicions runs at all. Recordings shorter than the
 * minimum duration skip the pipeline and get a reduced result.
 */
package com.bralatix.healthbag.data.measurements.ble

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Holds only constants and helpers that read their arguments; no field changes between calls.
 */
internal object EcgSignalAnalyzer {

    /**
     * Samples are raw device units, and millivoltsPerUnit converts them only for the amplitude and
     * drift checks. The device heart rate is a fallback used when the waveform gives no valid
     * rate, and the poor-signal flag only lowers the quality score.
     */
    fun analyze(
        samples: List<Int>,
        sampleRateHz: Int,
        millivoltsPerUnit: Double,
        deviceAverageHeartRate: Double?,
        deviceReportedPoorSignal: Boolean,
    ): EcgSignalAnalysis {
        // A zero or negative rate is treated as 1 Hz, so every later division by rate has a
        // non-zero divisor.
        val rate = sampleRateHz.coerceAtLeast(1)
        // Example: 1000 samples at 125 Hz give 8.0 s, which is not below the 8-second minimum, so
        // full analysis runs.
        val durationSeconds = samples.size.toDouble() / rate
        // A device value outside 25..220 bpm is dropped to null rather than clamped.
        val deviceHr = deviceAverageHeartRate?.takeIf { it in MIN_VALID_HEART_RATE..MAX_VALID_HEART_RATE }
        if (durationSeconds < MIN_ANALYSIS_SECONDS) {
            return insufficientAnalysis(deviceHr)
        }

        val raw = samples.map { it.toDouble() }
        // At 125 Hz the 0.8 s window is 100 samples, bumped to 101. This wide average tracks slow
        // baseline wander, and subtracting it centres the trace on zero.
        val baseline = movingAverage(raw, oddWindow(rate, BASELINE_WINDOW_SECONDS, raw.size))
        val centered = raw.indices.map { raw[it] - baseline[it] }
        // At 125 Hz the 0.04 s window is 5 samples; it is already odd, so it is used as is.
        val smoothed = movingAverage(centered, oddWindow(rate, SMOOTHING_WINDOW_SECONDS, centered.size))

        // Differentiating, squaring and averaging makes steep QRS slopes stand out as positive
        // energy bumps whatever their polarity; the integration window is 0.15 s, which is 19
        // samples at 125 Hz.
        val derivative = fivePointDerivative(smoothed)
        val energy = derivative.map { it * it }
        val integrated = movingAverage(energy, oddWindow(rate, INTEGRATION_WINDOW_SECONDS, energy.size))
        // Peaks are located on the energy curve but returned as indices into centered, so QRS
        // widths and amplitudes are read from the centered trace.
        val rPeaks = detectRPeaks(centered, integrated, rate)
        val rrIntervals = if (rPeaks.isEmpty()) {
            emptyList()
        } else {
            // Example at 125 Hz: peaks at samples 100 and 225 give (125 × 1000) / 125 = 1000 ms.
            rPeaks.zipWithNext { left, right -> (right - left) * 1_000.0 / rate }
        }
        // Dropping intervals outside 280..3500 ms means neighbours in plausibleRr need not be
        // neighbouring beats in the recording.
        val plausibleRr = rrIntervals.filter { it in MIN_RR_MS..MAX_RR_MS }
        val medianRr = plausibleRr.takeIf { it.isNotEmpty() }?.median()
        // Example: a median of 800 ms gives 75 bpm. A median above 2400 ms gives under 25 bpm,
        // which is rejected so the device rate is used instead.
        val waveformHr = medianRr
            ?.takeIf { it > 0.0 }
            ?.let { 60_000.0 / it }
            ?.takeIf { it in MIN_VALID_HEART_RATE..MAX_VALID_HEART_RATE }
        val heartRate = waveformHr ?: deviceHr

        val rrMetrics = calculateRrMetrics(plausibleRr)
        // Without a median (no plausible intervals) both counts stay zero.
        val prematureCandidates = medianRr?.let { countPrematurePatterns(plausibleRr, it) } ?: 0
        val pauses = medianRr?.let { countPossiblePauses(plausibleRr, it) } ?: 0
        // Each peak's width must fall in 16..240 ms, and at least three such widths are needed
        // before their median is reported.
        val qrsWidths = rPeaks
            .mapNotNull { peak -> estimateQrsWidthMs(centered, peak, rate) }
            .filter { it in MIN_MEASURABLE_QRS_MS..MAX_MEASURABLE_QRS_MS }
        val qrsWidth = qrsWidths.takeIf { it.size >= MIN_QRS_ESTIMATES }?.median()

        val quality = assessSignalQuality(
            samples = samples,
            centered = centered,
            baseline = baseline,
            millivoltsPerUnit = millivoltsPerUnit,
            durationSeconds = durationSeconds,
            detectedBeats = rPeaks.size,
            deviceReportedPoorSignal = deviceReportedPoorSignal,
            sampleRateHz = rate,
            heartRate = heartRate,
        )

        // The rhythm text is built even when confidence is low; only the suspicions are gated.
        val rhythmState = buildRhythmAssessment(rrMetrics, prematureCandidates, plausibleRr.size)
        val heartRateText = heartRate?.let { rateAssessment(it) } ?: "Частоту ритма оценить не удалось."
        // Below 55 % confidence no suspicion sentences are produced at all.
        val suspicions = if (quality.confidencePercent >= MIN_CONFIDENCE_FOR_SUSPICIONS) {
            buildSuspicions(heartRate, rrMetrics, pauses, prematureCandidates, qrsWidth, plausibleRr.size)
        } else {
            emptyList()
        }
        // The low-confidence branch is tested first, so a poor recording never reports the "no
        // deviations" sentence.
        val conclusion = when {
            quality.confidencePercent < MIN_CONFIDENCE_FOR_SUSPICIONS ->
                "$heartRateText Качество записи ограничивает автоматический анализ ритма."
            suspicions.isEmpty() ->
                "$heartRateText Значимых скрининговых отклонений по регулярности R-R, паузам и ориентировочной длительности QRS не выявлено."
            else -> heartRateText + " " + suspicions.joinToString(" ")
        }

        // The R-R statistics stay null when there are fewer than three plausible intervals, and
        // the min and max are null when there are none.
        return EcgSignalAnalysis(
            preliminaryConclusion = conclusion,
            rateAssessment = heartRateText,
            rhythmAssessment = rhythmState,
            signalQuality = quality.label,
            detectedBeats = rPeaks.size,
            calculatedHeartRate = heartRate,
            rrVariabilityPercent = rrMetrics?.coefficientOfVariationPercent,
            sdnnMs = rrMetrics?.sdnnMs,
            rmssdMs = rrMetrics?.rmssdMs,
            pnn50Percent = rrMetrics?.pnn50Percent,
            medianRrMs = medianRr,
            minRrMs = plausibleRr.minOrNull(),
            maxRrMs = plausibleRr.maxOrNull(),
            pauseCount = pauses,
            prematurePatternCount = prematureCandidates,
            medianQrsMs = qrsWidth,
            confidencePercent = quality.confidencePercent,
            suspicions = suspicions,
            analysisLimitations = buildLimitations(quality.confidencePercent),
        )
    }

    /**
     * Used only for records under the minimum duration. The device rate passed in has already been
     * range-checked, and fields not named here take EcgSignalAnalysis's constructor defaults.
     */
    private fun insufficientAnalysis(deviceHeartRate: Double?): EcgSignalAnalysis {
        val heartRateText = deviceHeartRate?.let { rateAssessment(it) } ?: "Частоту ритма оценить не удалось."
        return EcgSignalAnalysis(
            preliminaryConclusion = "Запись получена, но она слишком короткая для оценки ритма.",
            rateAssessment = heartRateText,
            rhythmAssessment = "Недостаточно данных для оценки регулярности ритма.",
            signalQuality = "Недостаточно данных",
            detectedBeats = 0,
            calculatedHeartRate = deviceHeartRate,
            analysisLimitations = SHORT_RECORD_LIMITATION,
        )
    }

    /**
     * Returns ascending sample indices of R peaks, with each pair at least one refractory period
     * apart.
     */
    private fun detectRPeaks(
        centered: List<Double>,
        integrated: List<Double>,
        sampleRateHz: Int,
    ): List<Int> {
        // Fewer than five energy values cannot form a threshold region, so no peaks are reported.
        if (integrated.size < 5) return emptyList()
        // The median of the energy serves as the noise level and the 98th percentile as the signal
        // level. A flat or all-zero curve fails the next check and yields no peaks.
        val noise = integrated.percentile(50.0)
        val signal = integrated.percentile(98.0)
        if (signal <= noise || signal <= 0.0) return emptyList()

        // Example: noise 10 and signal 110 give a threshold of 10 + 0.28 × 100 = 38.
        val threshold = noise + ENERGY_THRESHOLD_FRACTION * (signal - noise)
        // At 125 Hz this is 35 samples, which caps detection near 214 bpm, close to the 280 ms
        // lower R-R limit.
        val refractory = (sampleRateHz * REFRACTORY_SECONDS).roundToInt().coerceAtLeast(1)
        // At 125 Hz: 18.75 / 2 = 9.375, rounded to 9.
        val integrationRadius = ((sampleRateHz * INTEGRATION_WINDOW_SECONDS) / 2.0).roundToInt()
        // At 125 Hz: 17.5 rounds to 18 samples on each side.
        val refineRadius = (sampleRateHz * R_PEAK_REFINE_SECONDS).roundToInt().coerceAtLeast(1)
        val result = ArrayList<Int>()

        // Starting at 1 and stopping before lastIndex means the first and last energy samples
        // never open a region.
        var index = 1
        while (index < integrated.lastIndex) {
            if (integrated[index] < threshold) {
                index++
                continue
            }

            val start = index
            // Consumes one run of above-threshold samples, leaving index on the first sample below
            // threshold or on lastIndex, which also ends the outer loop.
            while (index < integrated.lastIndex && integrated[index] >= threshold) {
                index++
            }
            val energyPeak = (start until index).maxByOrNull { integrated[it] } ?: start
            // Step back from the energy peak, then take the largest local deflection as the R peak.
            val estimatedR = (energyPeak - integrationRadius / 2).coerceIn(0, centered.lastIndex)
            // At 125 Hz the step back is 9 / 2 = 4 samples (integer division). Taking the largest
            // absolute value inside ±18 samples finds inverted complexes too.
            val refineStart = (estimatedR - refineRadius).coerceAtLeast(0)
            val refineEnd = (estimatedR + refineRadius).coerceAtMost(centered.lastIndex)
            val bestPeak = (refineStart..refineEnd).maxByOrNull { abs(centered[it]) } ?: estimatedR

            // A candidate inside the refractory gap replaces the previous peak only if its
            // absolute amplitude is larger. For example, at 125 Hz peaks at 500 and 520 are 20 <
            // 35 samples apart, so only the stronger one survives.
            val last = result.lastOrNull()
            if (last == null || bestPeak - last >= refractory) {
                result.add(bestPeak)
            } else if (abs(centered[bestPeak]) > abs(centered[last])) {
                result[result.lastIndex] = bestPeak
            }
        }
        return result
    }

    /**
     * Needs at least three intervals, which also guarantees at least two successive differences
     * for RMSSD and pNN50.
     */
    private fun calculateRrMetrics(intervals: List<Double>): RrMetrics? {
        if (intervals.size < MIN_RR_INTERVALS) return null
        val mean = intervals.average()
        // Uses the n−1 denominator; see sampleStandardDeviation.
        val sdnn = sampleStandardDeviation(intervals)
        val successiveDifferences = intervals.zipWithNext { left, right -> right - left }

        val rmssd = if (successiveDifferences.isNotEmpty()) {
            // RMSSD divides by the number of differences, not by the number of intervals.
            sqrt(successiveDifferences.sumOf { it * it } / successiveDifferences.size)
        } else {
            0.0
        }
        // Example: differences 60, −20, 10 and 55 give 2 of 4 above 50 ms, so pNN50 is 50 %.
        val pnn50 = successiveDifferences.count { abs(it) > 50.0 }.toDouble() /
            successiveDifferences.size * 100.0
        // Example: intervals 800, 820, 780, 900 and 810 have a median of 810 and a MAD of 10, so
        // 10 × 1.4826 / 810 × 100 ≈ 1.83 %. One outlier barely moves this value, unlike SDNN.
        val robustVariation = if (mean > 0.0) {
            intervals.medianAbsoluteDeviation() * MAD_TO_STANDARD_DEVIATION / intervals.median() * 100.0
        } else {
            0.0
        }

        return RrMetrics(
            sdnnMs = sdnn,
            rmssdMs = rmssd,
            pnn50Percent = pnn50,
            coefficientOfVariationPercent = if (mean > 0.0) sdnn / mean * 100.0 else 0.0,
            robustVariationPercent = robustVariation,
        )
    }

    /**
     * Counts short-then-long pairs whose sum is close to two median intervals. Example with a
     * median of 800 ms: short below 656, long above 920, sum within 1360..1840, so 600 followed by
     * 1000 counts. Overlapping pairs are counted separately.
     */
    private fun countPrematurePatterns(intervals: List<Double>, medianRr: Double): Int {
        if (intervals.size < 2 || medianRr <= 0.0) return 0
        return (0 until intervals.lastIndex).count { index ->
            val short = intervals[index]
            val long = intervals[index + 1]
            short < medianRr * PREMATURE_SHORT_RATIO &&
                long > medianRr * PREMATURE_LONG_RATIO &&
                short + long in (medianRr * PREMATURE_PAIR_MIN_RATIO)..(medianRr * PREMATURE_PAIR_MAX_RATIO)
        }
    }

    /**
     * Both limits must hold. With a median of 800 ms the 2000 ms floor decides; with a median of
     * 1200 ms the 2160 ms ratio limit decides.
     */
    private fun countPossiblePauses(intervals: List<Double>, medianRr: Double): Int =
        intervals.count { it >= PAUSE_THRESHOLD_MS && it >= medianRr * PAUSE_MEDIAN_RATIO }

    /**
     * Walks outward from the peak until the deviation from the local median falls to 12 % of the
     * peak amplitude, and returns the span in milliseconds.
     */
    private fun estimateQrsWidthMs(centered: List<Double>, peak: Int, sampleRateHz: Int): Double? {
        if (peak !in centered.indices) return null
        // At 125 Hz the search radius is 22.5, rounded to 23 samples, so at most 46 samples (368
        // ms) can be measured before analyze's 240 ms filter.
        val searchRadius = (sampleRateHz * QRS_SEARCH_SECONDS).roundToInt().coerceAtLeast(2)
        val start = (peak - searchRadius).coerceAtLeast(0)
        val end = (peak + searchRadius).coerceAtMost(centered.lastIndex)
        // A window of fewer than four samples, which happens only at the record edges, gives no
        // estimate.
        if (end - start < 3) return null

        val local = centered.subList(start, end + 1)
        val localBaseline = local.median()
        val amplitude = abs(centered[peak] - localBaseline)
        if (amplitude <= 0.0) return null
        // The floor of 1.0 raw unit stops tiny complexes from getting a zero threshold that no
        // sample could fall below.
        val edgeThreshold = max(amplitude * QRS_BOUNDARY_AMPLITUDE_FRACTION, 1.0)

        var left = peak
        while (left > start && abs(centered[left] - localBaseline) > edgeThreshold) {
            left--
        }
        var right = peak
        while (right < end && abs(centered[right] - localBaseline) > edgeThreshold) {
            right++
        }
        // Example at 125 Hz: left at 95 and right at 107 give 12 × 8 = 96 ms. The resolution is
        // one sample, 8 ms at that rate.
        return (right - left) * 1_000.0 / sampleRateHz
    }

    /**
     * Starts from 96, subtracts a fixed penalty for each detected problem, clamps the result to
     * 0..99, and records each problem's phrase for the label.
     */
    private fun assessSignalQuality(
        samples: List<Int>,
        centered: List<Double>,
        baseline: List<Double>,
        millivoltsPerUnit: Double,
        durationSeconds: Double,
        detectedBeats: Int,
        deviceReportedPoorSignal: Boolean,
        sampleRateHz: Int,
        heartRate: Double?,
    ): SignalQuality {
        // Using the 2.5th and 97.5th percentiles keeps a few spikes from setting the amplitude.
        val peakToPeak = (centered.percentile(97.5) - centered.percentile(2.5)) * millivoltsPerUnit
        // samples is non-empty here because analyze returns early for records under 8 s.
        val clipping = samples.count { kotlin.math.abs(it) >= CLIPPING_RAW_VALUE }.toDouble() / samples.size
        val baselineDriftMv = (baseline.percentile(95.0) - baseline.percentile(5.0)) * millivoltsPerUnit
        // Example: 30 s at 72 bpm expects 36 beats; 20 detected gives a coverage of 0.56, outside
        // 0.65..1.35, so 25 points are lost. Coverage is null when there is no rate or fewer than
        // one beat is expected.
        val expectedBeats = heartRate?.let { durationSeconds * it / 60.0 }
        val beatCoverage = expectedBeats?.takeIf { it >= 1.0 }?.let { detectedBeats / it }
        val successiveNoise = centered.zipWithNext { left, right -> abs(right - left) }
        val noiseAmplitude = successiveNoise.percentile(50.0)
        // The median sample-to-sample step over the 95th percentile of the absolute amplitude,
        // floored at 1, estimates high-frequency noise relative to the QRS size.
        val noiseRatio = noiseAmplitude / max(centered.map { abs(it) }.percentile(95.0), 1.0)

        var score = 96
        val problems = mutableListOf<String>()
        if (deviceReportedPoorSignal) {
            score -= 45
            problems.add("устройство отметило помехи")
        }
        if (clipping > MAX_CLIPPED_FRACTION) {
            score -= 35
            problems.add("сигнал выходит за диапазон")
        }
        when {
            // Only one amplitude penalty can apply, because the checks are exclusive branches.
            peakToPeak < MIN_SIGNAL_RANGE_MV -> {
                score -= 40
                problems.add("малая амплитуда")
            }
            peakToPeak > MAX_SIGNAL_RANGE_MV -> {
                score -= 25
                problems.add("высокая амплитуда или движение")
            }
        }
        if (baselineDriftMv > MAX_BASELINE_RANGE_MV) {
            score -= 15
            problems.add("дрейф изолинии")
        }
        if (noiseRatio > MAX_NOISE_RATIO) {
            score -= 20
            problems.add("высокочастотные помехи")
        }
        if (detectedBeats < MIN_DETECTED_BEATS) {
            score -= 35
            problems.add("мало распознанных комплексов")
        }
        if (beatCoverage != null && beatCoverage !in MIN_BEAT_COVERAGE..MAX_BEAT_COVERAGE) {
            score -= 25
            problems.add("нестабильное распознавание комплексов")
        }
        if (sampleRateHz < MIN_RECOMMENDED_SAMPLE_RATE_HZ) {
            score -= 10
            problems.add("низкая частота дискретизации")
        }

        // Example: the device poor-signal flag (−45) plus too few beats (−35) gives 16, which
        // falls in the reduced tier.
        val boundedScore = score.coerceIn(0, 99)
        // Tiers: 80 and above is good, 55..79 is acceptable with the problems listed, and below 55
        // is reduced. The middle tier's lower bound shares the suspicion gate's constant.
        val label = when {
            boundedScore >= 80 -> "Хорошее"
            boundedScore >= MIN_CONFIDENCE_FOR_SUSPICIONS ->
                "Приемлемое: ${problems.joinToString(", ").ifBlank { "есть небольшие ограничения" }}"
            else -> "Снижено: ${problems.joinToString(", ").ifBlank { "недостаточно устойчивого сигнала" }}"
        }
        return SignalQuality(label, boundedScore)
    }

    /**
     * Needs the metrics and at least six intervals. After that, premature patterns take precedence
     * over marked irregularity, which takes precedence over moderate (robust variation ≥ 8 %), and
     * anything else counts as regular.
     */
    private fun buildRhythmAssessment(
        metrics: RrMetrics?,
        prematureCandidates: Int,
        intervalCount: Int,
    ): String {
        if (metrics == null || intervalCount < MIN_INTERVALS_FOR_RHYTHM) {
            return "Недостаточно устойчивых R-R интервалов для оценки регулярности ритма."
        }
        return when {
            prematureCandidates > 0 -> "Некоторые сокращения произошли раньше ожидаемого, а следующее — с задержкой. Такой рисунок бывает при экстрасистолах."
            isMarkedlyIrregular(metrics) -> "Промежутки между ударами заметно различаются — сердце сокращается нерегулярно."
            metrics.robustVariationPercent >= MODERATE_IRREGULARITY_PERCENT -> "Промежутки между ударами немного различаются; выраженной нерегулярности не обнаружено."
            else -> "Промежутки между ударами выглядят регулярными — сердце сокращается равномерно."
        }
    }

    /**
     * Sentences are appended in this order: rate, pauses, premature beats, marked irregularity,
     * wide QRS. A rate of exactly 50 to 100 bpm adds nothing.
     */
    private fun buildSuspicions(
        heartRate: Double?,
        metrics: RrMetrics?,
        pauses: Int,
        prematureCandidates: Int,
        qrsWidth: Double?,
        intervalCount: Int,
    ): List<String> = buildList {
        if (heartRate != null) {
            when {
                heartRate < BRADYCARDIA_THRESHOLD -> add(
                    "Сердце бьётся реже обычного. Это может соответствовать брадикардии; особенно важно обсудить результат с врачом при слабости, головокружении или обмороках."
                )
                heartRate > TACHYCARDIA_THRESHOLD -> add(
                    "Сердце бьётся чаще обычного. Это может соответствовать тахикардии; причиной также бывают нагрузка, волнение, температура или другие состояния."
                )
            }
        }
        if (pauses > 0) {
            add("Обнаружены необычно большие промежутки между соседними ударами: $pauses. Это может означать паузу сердечного ритма или пропущенное сокращение; запись нужно показать врачу.")
        }
        if (prematureCandidates > 0) {
            add("Обнаружены возможные внеочередные сокращения: $prematureCandidates. Их называют экстрасистолами; человек может ощущать их как перебой, замирание или лишний удар.")
        }
        // The irregularity sentence names extrasystoles as a possible cause only when premature
        // patterns were also counted.
        if (metrics != null && intervalCount >= MIN_INTERVALS_FOR_RHYTHM && isMarkedlyIrregular(metrics)) {
            add(
                if (prematureCandidates > 0) {
                    "Сердце сокращается заметно нерегулярно. Это может быть связано с частыми экстрасистолами, фибрилляцией предсердий или другой аритмией — различить их должен врач по полной ЭКГ."
                } else {
                    "Сердце сокращается заметно нерегулярно. Такой рисунок бывает при фибрилляции предсердий и других аритмиях, но подтвердить причину можно только по врачебной расшифровке."
                },
            )
        }
        // Uses the median width, which analyze reports only when at least three widths were
        // measured.
        if (qrsWidth != null && qrsWidth >= WIDE_QRS_SCREENING_MS) {
            add("Электрический импульс, вероятно, проходит по желудочкам медленнее обычного: комплекс QRS расширен. Так бывает при нарушениях внутрижелудочкового проведения; нужна проверка на стандартной ЭКГ.")
        }
    }

    /**
     * All three must hold together: robust variation ≥ 12 %, RMSSD ≥ 100 ms and pNN50 ≥ 35 %.
     */
    private fun isMarkedlyIrregular(metrics: RrMetrics): Boolean =
        metrics.robustVariationPercent >= MARKED_IRREGULARITY_PERCENT &&
            metrics.rmssdMs >= MARKED_RMSSD_MS &&
            metrics.pnn50Percent >= MARKED_PNN50_PERCENT

    /**
     * The category uses the unrounded rate, so 49.6 displays as 50 but is still classed as below
     * the range. The values 50 and 100 themselves count as normal.
     */
    private fun rateAssessment(heartRate: Double): String {
        val rounded = heartRate.roundToInt()
        return when {
            heartRate < BRADYCARDIA_THRESHOLD -> "Расчётная ЧСС $rounded уд/мин — ниже обычного диапазона покоя."
            heartRate > TACHYCARDIA_THRESHOLD -> "Расчётная ЧСС $rounded уд/мин — выше обычного диапазона покоя."
            else -> "Расчётная ЧСС $rounded уд/мин — в обычном диапазоне покоя."
        }
    }

    /**
     * Prefix sums make each window O(1). Near the edges the window shrinks instead of padding; for
     * example, with radius 2, index 0 averages values 0..2.
     */
    private fun movingAverage(values: List<Double>, windowSize: Int): List<Double> {
        if (values.isEmpty()) return emptyList()
        val radius = (windowSize.coerceAtLeast(1) - 1) / 2
        val prefix = DoubleArray(values.size + 1)
        values.indices.forEach { prefix[it + 1] = prefix[it] + values[it] }
        return values.indices.map { index ->
            val left = (index - radius).coerceAtLeast(0)
            val right = (index + radius + 1).coerceAtMost(values.size)
            (prefix[right] - prefix[left]) / (right - left)
        }
    }

    /**
     * Applies (−x[i−2] − 2x[i−1] + 2x[i+1] + x[i+2]) / 8, so a ramp rising 1 per sample gives
     * exactly 1. The first two and last two outputs stay 0.
     */
    private fun fivePointDerivative(values: List<Double>): List<Double> {
        if (values.size < 5) return List(values.size) { 0.0 }
        val result = MutableList(values.size) { 0.0 }
        for (index in 2 until values.lastIndex - 1) {
            result[index] = (
                -values[index - 2] -
                    2.0 * values[index - 1] +
                    2.0 * values[index + 1] +
                    values[index + 2]
                ) / 8.0
        }
        return result
    }

    /**
     * Odd sizes keep the moving average centred on each sample. The size is clamped to 1..maxSize
     * and left even only when it already equals maxSize.
     */
    private fun oddWindow(sampleRateHz: Int, seconds: Double, maxSize: Int): Int {
        var size = (sampleRateHz * seconds).roundToInt().coerceIn(1, maxSize.coerceAtLeast(1))
        if (size % 2 == 0 && size < maxSize) size++
        return size
    }

    /**
     * Returns 0 for fewer than two values; otherwise it divides by n−1.
     */
    private fun sampleStandardDeviation(values: List<Double>): Double {
        if (values.size < 2) return 0.0
        val mean = values.average()
        return sqrt(values.sumOf { (it - mean).pow(2) } / (values.size - 1))
    }

    /**
     * The median absolute distance from the median; analyze scales it by 1.4826.
     */
    private fun List<Double>.medianAbsoluteDeviation(): Double {
        val center = median()
        return map { abs(it - center) }.median()
    }

    /**
     * Returns 0.0 for an empty list. It sorts a copy, and an even count averages the two middle
     * values.
     */
    private fun List<Double>.median(): Double {
        if (isEmpty()) return 0.0
        val sorted = sorted()
        val middle = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[middle - 1] + sorted[middle]) / 2.0
        } else {
            sorted[middle]
        }
    }

    /**
     * Interpolates linearly between neighbouring ranks. Example: five values at 98 % give rank
     * 3.92, which is 0.08 × sorted[3] + 0.92 × sorted[4].
     */
    private fun List<Double>.percentile(percent: Double): Double {
        if (isEmpty()) return 0.0
        val sorted = sorted()
        val rank = (sorted.lastIndex * percent / 100.0).coerceIn(0.0, sorted.lastIndex.toDouble())
        val lower = rank.toInt()
        val upper = (lower + 1).coerceAtMost(sorted.lastIndex)
        val weight = rank - lower
        return sorted[lower] * (1.0 - weight) + sorted[upper] * weight
    }

    /**
     * The first sentence appears only below the suspicion gate. The second is always appended and
     * is fixed text that does not vary with sampleRateHz.
     */
    private fun buildLimitations(confidence: Int): String = buildString {
        if (confidence < MIN_CONFIDENCE_FOR_SUSPICIONS) {
            append("Из-за качества сигнала подозрения на нарушения ритма не формировались. ")
        }
        append("Одно отведение и короткая запись не позволяют надёжно оценить P-зубцы, ST, электрическую ось, QT/QTc или поставить диагноз. Ориентировочная ширина QRS при 125 Гц имеет шаг около 8 мс.")
    }

    /**
     * All five values are computed together from the same plausible intervals;
     * robustVariationPercent drives the irregularity decisions.
     */
    private data class RrMetrics(
        val sdnnMs: Double,
        val rmssdMs: Double,
        val pnn50Percent: Double,
        val coefficientOfVariationPercent: Double,
        val robustVariationPercent: Double,
    )

    /**
     * confidencePercent is already clamped to 0..99 and is compared against
     * MIN_CONFIDENCE_FOR_SUSPICIONS throughout.
     */
    private data class SignalQuality(
        val label: String,
        val confidencePercent: Int,
    )

    /**
     * An Int compared against a Double duration, so exactly 8.0 s passes.
     */
    private const val MIN_ANALYSIS_SECONDS = 8
    private const val MIN_RECOMMENDED_SAMPLE_RATE_HZ = 125
    /**
     * A sample counts as clipped at an absolute raw value of this size or more.
     */
    private const val CLIPPING_RAW_VALUE = 32_000

    /**
     * Window lengths in seconds; oddWindow or roundToInt converts them to samples at the actual
     * rate.
     */
    private const val BASELINE_WINDOW_SECONDS = 0.8
    private const val SMOOTHING_WINDOW_SECONDS = 0.04
    private const val INTEGRATION_WINDOW_SECONDS = 0.15
    private const val R_PEAK_REFINE_SECONDS = 0.14
    private const val REFRACTORY_SECONDS = 0.28
    private const val ENERGY_THRESHOLD_FRACTION = 0.28
    private const val MIN_SIGNAL_RANGE_MV = 0.08
    private const val MAX_SIGNAL_RANGE_MV = 6.0
    private const val MAX_BASELINE_RANGE_MV = 1.8
    private const val MAX_NOISE_RATIO = 0.22
    private const val MAX_CLIPPED_FRACTION = 0.002
    private const val MIN_DETECTED_BEATS = 5
    private const val MIN_BEAT_COVERAGE = 0.65
    private const val MAX_BEAT_COVERAGE = 1.35

    /**
     * 280..3500 ms corresponds to roughly 214 down to 17 bpm; rates are separately limited to
     * 25..220.
     */
    private const val MIN_RR_MS = 280.0
    private const val MAX_RR_MS = 3_500.0
    private const val MIN_VALID_HEART_RATE = 25.0
    private const val MAX_VALID_HEART_RATE = 220.0
    private const val MIN_RR_INTERVALS = 3
    private const val MIN_INTERVALS_FOR_RHYTHM = 6
    /**
     * For normally distributed data, MAD × 1.4826 estimates the standard deviation.
     */
    private const val MAD_TO_STANDARD_DEVIATION = 1.4826
    private const val MARKED_IRREGULARITY_PERCENT = 12.0
    private const val MARKED_RMSSD_MS = 100.0
    private const val MARKED_PNN50_PERCENT = 35.0
    private const val MODERATE_IRREGULARITY_PERCENT = 8.0

    /**
     * Each ratio is a multiple of the median R-R interval.
     */
    private const val PAUSE_MEDIAN_RATIO = 1.8
    private const val PAUSE_THRESHOLD_MS = 2_000.0
    private const val PREMATURE_SHORT_RATIO = 0.82
    private const val PREMATURE_LONG_RATIO = 1.15
    private const val PREMATURE_PAIR_MIN_RATIO = 1.7
    private const val PREMATURE_PAIR_MAX_RATIO = 2.3

    /**
     * The 16..240 ms bounds discard widths that are likely artefacts before the median is taken.
     */
    private const val MIN_QRS_ESTIMATES = 3
    private const val MIN_MEASURABLE_QRS_MS = 16.0
    private const val MAX_MEASURABLE_QRS_MS = 240.0
    private const val QRS_SEARCH_SECONDS = 0.18
    private const val QRS_BOUNDARY_AMPLITUDE_FRACTION = 0.12
    private const val WIDE_QRS_SCREENING_MS = 120.0

    /**
     * Used both for the rate sentence and for the bradycardia and tachycardia suspicions.
     */
    private const val BRADYCARDIA_THRESHOLD = 50.0
    private const val TACHYCARDIA_THRESHOLD = 100.0
    /**
     * Shared by the suspicion gate, the conclusion choice, the quality tiers and the limitations
     * text.
     */
    private const val MIN_CONFIDENCE_FOR_SUSPICIONS = 55
    /**
     * The 8 seconds in this text is written separately from MIN_ANALYSIS_SECONDS, so changing one
     * requires changing the other.
     */
    private const val SHORT_RECORD_LIMITATION =
        "Для анализа требуется не менее 8 секунд устойчивой одноканальной записи."
}

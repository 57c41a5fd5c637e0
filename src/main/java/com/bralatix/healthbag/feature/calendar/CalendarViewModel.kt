/*
 * Drives the calendar screen: each public action writes new CalendarUiState copies into a single
 * MutableStateFlow, often from coroutines, and the UI reads that flow through uiState. Month and
 * day data are fetched together by loadMonthAndDay, which runs at construction and after month
 * navigation, day selection and a successful booking. Slot listing moves the mode to Slots, and
 * backToMonth, a day load or a successful booking moves it back to Month. Dates go to the
 * repository as ISO-8601 strings, and DTOs are mapped to UI models here.
 */
package com.bralatix.healthbag.feature.calendar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bralatix.healthbag.core.common.Resource
import com.bralatix.healthbag.data.calendar.CalendarAgendaItemDto
import com.bralatix.healthbag.data.calendar.CalendarMonthDayDto
import com.bralatix.healthbag.data.calendar.CalendarRepository
import com.bralatix.healthbag.data.calendar.ConsultationSlotDto
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Gives the standalone month name plus the year in Russian; the first letter is uppercased where
 * it is used.
 */
private val MONTH_TITLE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("LLLL, yyyy", Locale("ru"))

/**
 * Gives the day number, month name and abbreviated weekday, formatted in Russian.
 */
private val DAY_TITLE_FORMATTER: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMMM EE", Locale("ru"))

/**
 * Gives the ISO-8601 yyyy-MM-dd string passed to the repository.
 */
private fun LocalDate.toIso(): String = toString()

class CalendarViewModel(
    private val repository: CalendarRepository,
) : ViewModel() {
    // Titles are filled from the current date up front so the headers show before the first load
    // started in init finishes.
    private val _uiState = MutableStateFlow(
        CalendarUiState(
            monthTitle = YearMonth.now().format(MONTH_TITLE_FORMATTER).replaceFirstChar(Char::uppercase),
            selectedDayTitle = LocalDate.now().format(DAY_TITLE_FORMATTER).replaceFirstChar(Char::uppercase),
        ),
    )
    val uiState: StateFlow<CalendarUiState> = _uiState.asStateFlow()

    init {
        val today = LocalDate.now()
        loadMonthAndDay(YearMonth.from(today), today, initial = true)
    }

    fun onPreviousMonth() {
        val nextMonth = _uiState.value.visibleMonth.minusMonths(1)
        // Moving to another month resets the selection to that month's first day; onNextMonth does
        // the same.
        loadMonthAndDay(nextMonth, nextMonth.atDay(1), initial = false)
    }

    fun onNextMonth() {
        val nextMonth = _uiState.value.visibleMonth.plusMonths(1)
        loadMonthAndDay(nextMonth, nextMonth.atDay(1), initial = false)
    }

    fun onSelectDay(date: LocalDate) {
        // Repeating the current selection is skipped only in Month mode; from Slots mode the same
        // date reloads and returns to the month view.
        if (_uiState.value.selectedDate == date && _uiState.value.mode == CalendarContentMode.Month) return
        loadMonthAndDay(_uiState.value.visibleMonth, date, initial = false)
    }

    fun openSlots() {
        // The copy below is built from this snapshot, and the slot request uses its selected date.
        val state = _uiState.value
        viewModelScope.launch {
            // Slots are cleared first so the list does not show slots of a previously opened date
            // while loading.
            _uiState.value = state.copy(
                mode = CalendarContentMode.Slots,
                isSlotsLoading = true,
                slots = emptyList(),
                errorMessage = null,
            )
            when (val resource = repository.loadSlots(state.selectedDate.toIso())) {
                is Resource.Success -> _uiState.value = _uiState.value.copy(
                    isSlotsLoading = false,
                    curatorName = resource.data.curatorName,
                    slots = resource.data.slots.map { dto -> dto.toUi(selectedStartsAt = null) },
                )
                is Resource.Error -> _uiState.value = _uiState.value.copy(
                    isSlotsLoading = false,
                    errorMessage = resource.message,
                )
                // A Loading result changes nothing here.
                Resource.Loading -> Unit
            }
        }
    }

    // Only switches the view; loaded slots and month data stay as they are.
    fun backToMonth() {
        _uiState.value = _uiState.value.copy(
            mode = CalendarContentMode.Month,
            errorMessage = null,
        )
    }

    // Leaves selected exactly the slots whose startsAt equals the argument; a value matching none
    // clears the selection.
    fun selectSlot(startsAt: String) {
        _uiState.value = _uiState.value.copy(
            slots = _uiState.value.slots.map { slot -> slot.copy(isSelected = slot.startsAt == startsAt) },
            errorMessage = null,
        )
    }

    fun bookSelectedSlot(onBooked: () -> Unit = {}) {
        // Without a selected slot the call returns at once and onBooked is not invoked.
        val selectedStartsAt = _uiState.value.slots.firstOrNull { it.isSelected }?.startsAt ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBooking = true, errorMessage = null)
            when (val resource = repository.createConsultation(selectedStartsAt)) {
                is Resource.Success -> {
                    _uiState.value = _uiState.value.copy(
                        isBooking = false,
                        mode = CalendarContentMode.Month,
                    )
                    // Reloads so the new consultation can appear in the grid and agenda;
                    // loadMonthAndDay launches its own coroutine, so onBooked runs before that
                    // reload finishes.
                    loadMonthAndDay(_uiState.value.visibleMonth, _uiState.value.selectedDate, initial = false)
                    onBooked()
                }
                is Resource.Error -> _uiState.value = _uiState.value.copy(
                    isBooking = false,
                    errorMessage = "Не удалось записаться на консультацию",
                )
                Resource.Loading -> Unit
            }
        }
    }

    /**
     * Shows the target month and day with their titles at once, then fills the grid and agenda
     * once loading finishes; initial=true sets isInitialLoading instead of isMonthLoading/isDayLoading.
     */
    private fun loadMonthAndDay(
        targetMonth: YearMonth,
        targetDate: LocalDate,
        initial: Boolean,
    ) {
        viewModelScope.launch {
            // Kept so failed requests can fall back to the previously shown grid, agenda and
            // booking flag.
            val previous = _uiState.value
            _uiState.value = previous.copy(
                isInitialLoading = initial,
                isMonthLoading = !initial,
                isDayLoading = !initial,
                errorMessage = null,
                visibleMonth = targetMonth,
                selectedDate = targetDate,
                monthTitle = targetMonth.format(MONTH_TITLE_FORMATTER).replaceFirstChar(Char::uppercase),
                selectedDayTitle = targetDate.format(DAY_TITLE_FORMATTER).replaceFirstChar(Char::uppercase),
            )

            // The month request also carries the selected date, and the day request starts only
            // after the month result is back.
            val month = repository.loadMonth(targetMonth.toString(), targetDate.toIso())
            val day = repository.loadDay(targetDate.toIso())
            val monthDays = if (month is Resource.Success) {
                buildCalendarGrid(targetMonth, targetDate, month.data.days)
            } else {
                // On failure the old grid is kept, which may still show the previous month and
                // selection.
                previous.monthDays
            }
            val agendaItems = if (day is Resource.Success) {
                day.data.items.map { it.toUi() }
            } else {
                previous.agendaItems
            }
            val canBookConsultation = if (day is Resource.Success) {
                day.data.canBookConsultation
            } else {
                previous.canBookConsultation
            }

            // Copies the current state rather than previous, so the titles and selection written
            // above are kept.
            _uiState.value = _uiState.value.copy(
                isInitialLoading = false,
                isMonthLoading = false,
                isDayLoading = false,
                mode = CalendarContentMode.Month,
                monthDays = monthDays,
                agendaItems = agendaItems,
                canBookConsultation = canBookConsultation,
                errorMessage = when {
                    // A month error takes precedence; a day error shows only when the month
                    // loaded.
                    month is Resource.Error -> month.message
                    day is Resource.Error -> day.message
                    else -> null
                },
            )
        }
    }

    private fun buildCalendarGrid(
        visibleMonth: YearMonth,
        selectedDate: LocalDate,
        source: List<CalendarMonthDayDto>,
    ): List<CalendarMonthDayUi> {
        // Keys entries by parsed date; with duplicate dates the last entry wins, and a date not in
        // ISO form makes LocalDate.parse throw.
        val byDate = source.associateBy { LocalDate.parse(it.date) }
        val firstDay = visibleMonth.atDay(1)
        // Monday has value 1, so this counts the days from the Monday of that week up to the 1st:
        // a month starting on Wednesday (3) gets 2 leading days from the previous month.
        val leadingDays = if (firstDay.dayOfWeek == DayOfWeek.MONDAY) 0 else firstDay.dayOfWeek.value - 1
        val gridStart = firstDay.minusDays(leadingDays.toLong())

        // Six Monday-first weeks.
        return buildList {
            // 42 cells fit any month, since at most 6 leading days plus 31 days makes 37; the
            // remaining cells come from the next month.
            repeat(42) { index ->
                val date = gridStart.plusDays(index.toLong())
                val dto = byDate[date]
                // Comparing only the month suffices because the 42 days never reach the same month
                // of another year; each dot count is 0 or 1, and days with no DTO get none.
                add(
                    CalendarMonthDayUi(
                        date = date,
                        dayNumber = date.dayOfMonth,
                        isCurrentMonth = date.month == visibleMonth.month,
                        isSelected = date == selectedDate,
                        consultationDots = if (dto?.hasConsultation == true) 1 else 0,
                        medicationDots = if (dto?.hasMedication == true) 1 else 0,
                        measurementDots = if (dto?.hasMeasurement == true) 1 else 0,
                    ),
                )
            }
        }
    }

    // Any type string other than consultation or medication maps to Measurement; startsAt must
    // carry an offset, is shifted to the device time zone and shown as HH:mm, so 10:00+03:00
    // appears as 07:00 on a UTC device.
    private fun CalendarAgendaItemDto.toUi(): CalendarAgendaItemUi =
        CalendarAgendaItemUi(
            id = id,
            type = when (type) {
                "consultation" -> CalendarAgendaType.Consultation
                "medication" -> CalendarAgendaType.Medication
                else -> CalendarAgendaType.Measurement
            },
            title = title,
            subtitle = subtitle,
            timeLabel = OffsetDateTime.parse(startsAt).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")),
            measurementGroupId = navigationTarget?.groupId,
            primaryMetricId = navigationTarget?.primaryMetricId,
        )

    // isSelected holds only when startsAt equals selectedStartsAt, so a null argument leaves every
    // slot unselected.
    private fun ConsultationSlotDto.toUi(selectedStartsAt: String?): ConsultationSlotUi =
        ConsultationSlotUi(
            startsAt = startsAt,
            label = label,
            isSelected = startsAt == selectedStartsAt,
        )

    companion object {
        // The factory ignores modelClass and always builds a CalendarViewModel, so the unchecked
        // cast holds only when that type is requested.
        fun factory(repository: CalendarRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return CalendarViewModel(repository) as T
                }
            }
    }
}

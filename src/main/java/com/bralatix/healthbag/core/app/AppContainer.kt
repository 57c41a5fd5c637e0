/*
 * A hand-written dependency container that builds the app's stores, network clients, repositories
 * and BLE measurement parts from one Android Context. Every dependency is a lazy property, so
 * nothing is built until it is first read, and after that the same instance is shared by every
 * reader. Both Retrofit instances use the same auth interceptor and authenticator, and both of
 * those read the single SecureSessionStore. Each repository gets an API interface from one of the
 * two Retrofit instances, plus whatever local store it needs.
 */
package com.bralatix.healthbag.core.app

import android.content.Context
import android.content.pm.PackageManager
import com.bralatix.healthbag.core.network.ApiClient
import com.bralatix.healthbag.core.network.AuthInterceptor
import com.bralatix.healthbag.core.network.MobileSessionAuthenticator
import com.bralatix.healthbag.core.questionnaires.QuestionnaireIdentityStore
import com.bralatix.healthbag.core.questionnaires.QuestionnaireServiceConfig
import com.bralatix.healthbag.core.security.DeviceIdProvider
import com.bralatix.healthbag.core.security.SecureSessionStore
import com.bralatix.healthbag.data.auth.AuthApi
import com.bralatix.healthbag.data.auth.AuthRepository
import com.bralatix.healthbag.data.calendar.CalendarApi
import com.bralatix.healthbag.data.calendar.CalendarRepository
import com.bralatix.healthbag.data.chat.ChatApi
import com.bralatix.healthbag.data.chat.ChatRepository
import com.bralatix.healthbag.data.dashboard.DashboardApi
import com.bralatix.healthbag.data.dashboard.DashboardRepository
import com.bralatix.healthbag.data.measurements.MeasurementApi
import com.bralatix.healthbag.data.measurements.MeasurementCaptureGateway
import com.bralatix.healthbag.data.measurements.MeasurementRepository
import com.bralatix.healthbag.data.measurements.OfflineMeasurementStore
import com.bralatix.healthbag.data.measurements.ble.BleDeviceScanner
import com.bralatix.healthbag.data.measurements.ble.BleMeasurementCaptureGateway
import com.bralatix.healthbag.data.measurements.ble.LepuBp2aBleDriver
import com.bralatix.healthbag.data.measurements.ble.LepuEr2BleDriver
import com.bralatix.healthbag.data.measurements.ble.MeasurementBleDriver
import com.bralatix.healthbag.data.measurements.ble.PreferredBleDeviceStore
import com.bralatix.healthbag.data.measurements.ble.StandardBloodPressureBleDriver
import com.bralatix.healthbag.data.measurements.ble.StandardPulseOximeterBleDriver
import com.bralatix.healthbag.data.measurements.ble.UvsTonBleDriver
import com.bralatix.healthbag.data.notifications.LocalNotificationManager
import com.bralatix.healthbag.data.notifications.NotificationApi
import com.bralatix.healthbag.data.notifications.NotificationCenter
import com.bralatix.healthbag.data.notifications.NotificationRepository
import com.bralatix.healthbag.data.notifications.NotificationSocketManager
import com.bralatix.healthbag.data.profile.OnboardingRepository
import com.bralatix.healthbag.data.profile.ProfileApi
import com.bralatix.healthbag.data.profile.ProfileRepository
import com.bralatix.healthbag.data.questionnaires.QuestionnaireApi
import com.bralatix.healthbag.data.questionnaires.QuestionnaireRepository
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit

/**
 * The Context is kept for the container's whole lifetime and passed on to the stores, the BLE
 * scanner, the capture gateway and the local notification manager.
 */
class AppContainer(
    private val context: Context,
) {
    // Falls back to "1.0.0" when the package info or its version name is unavailable.
    private fun appVersion(): String = try {
        // This is a function rather than a cached value and is passed on as a reference, so the
        // version is looked up again each time the authenticator or the auth repository calls it.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    } catch (_: PackageManager.NameNotFoundException) {
        "1.0.0"
    }

    /**
     * One instance is shared by the interceptor, the authenticator, the auth, chat and socket
     * code, so all of them see the same session data.
     */
    val secureSessionStore: SecureSessionStore by lazy { SecureSessionStore(context) }
    val deviceIdProvider: DeviceIdProvider by lazy { DeviceIdProvider(context) }
    val questionnaireIdentityStore: QuestionnaireIdentityStore by lazy { QuestionnaireIdentityStore(context) }

    /**
     * Built once and given to both OkHttp clients below, so every request from either Retrofit
     * instance goes through the same auth handling.
     */
    private val authInterceptor: AuthInterceptor by lazy { AuthInterceptor(secureSessionStore) }
    private val authenticator: MobileSessionAuthenticator by lazy {
        MobileSessionAuthenticator(secureSessionStore, deviceIdProvider, ::appVersion)
    }

    /**
     * The base URL and the converter for this main client come from ApiClient.create.
     */
    private val retrofit: Retrofit by lazy {
        val okHttp = ApiClient.buildOkHttp(authInterceptor, authenticator)
        ApiClient.create(okHttp)
    }

    /**
     * A second Retrofit instance points at the questionnaire service and uses its own JSON
     * settings. Unknown keys are skipped, non-strict JSON is accepted, and with explicitNulls off,
     * missing nullable fields decode as null and null values are left out when encoding.
     */
    private val questionnaireRetrofit: Retrofit by lazy {
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
        }
        // This builds a new OkHttpClient, separate from the main one, but it uses the same
        // interceptor and authenticator.
        val okHttp = ApiClient.buildOkHttp(authInterceptor, authenticator)
        Retrofit.Builder()
            .baseUrl(QuestionnaireServiceConfig.API_BASE_URL)
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    val authRepository: AuthRepository by lazy {
        AuthRepository(
            authApi = retrofit.create(AuthApi::class.java),
            secureSessionStore = secureSessionStore,
            deviceIdProvider = deviceIdProvider,
            questionnaireIdentityStore = questionnaireIdentityStore,
            appVersionProvider = ::appVersion,
        )
    }

    /**
     * The onboarding and profile repositories each get their own ProfileApi proxy from the same
     * Retrofit instance.
     */
    val onboardingRepository: OnboardingRepository by lazy {
        OnboardingRepository(retrofit.create(ProfileApi::class.java))
    }

    val profileRepository: ProfileRepository by lazy {
        ProfileRepository(retrofit.create(ProfileApi::class.java))
    }

    val dashboardRepository: DashboardRepository by lazy {
        DashboardRepository(retrofit.create(DashboardApi::class.java))
    }

    val calendarRepository: CalendarRepository by lazy {
        CalendarRepository(retrofit.create(CalendarApi::class.java))
    }

    /**
     * Uses the questionnaire Retrofit instance, not the main one, and the same identity store that
     * AuthRepository receives.
     */
    val questionnaireRepository: QuestionnaireRepository by lazy {
        QuestionnaireRepository(
            api = questionnaireRetrofit.create(QuestionnaireApi::class.java),
            identityStore = questionnaireIdentityStore,
        )
    }

    /**
     * Kept private, so the socket is reached only through notificationRepository.
     */
    private val notificationSocketManager by lazy { NotificationSocketManager(secureSessionStore) }
    private val localNotificationManager by lazy { LocalNotificationManager(context) }

    val notificationRepository: NotificationRepository by lazy {
        NotificationRepository(
            api = retrofit.create(NotificationApi::class.java),
            socketManager = notificationSocketManager,
        )
    }

    /**
     * Reading this also builds notificationRepository and, through it, the socket manager, if they
     * are not built yet.
     */
    val notificationCenter: NotificationCenter by lazy {
        NotificationCenter(
            repository = notificationRepository,
            localNotificationManager = localNotificationManager,
        )
    }

    val chatRepository: ChatRepository by lazy {
        ChatRepository(
            api = retrofit.create(ChatApi::class.java),
            secureSessionStore = secureSessionStore,
        )
    }

    /**
     * Private, so offline measurements are reached only through measurementRepository.
     */
    private val offlineMeasurementStore by lazy { OfflineMeasurementStore(context) }
    val preferredBleDeviceStore: PreferredBleDeviceStore by lazy { PreferredBleDeviceStore(context) }
    val bleDeviceScanner: BleDeviceScanner by lazy { BleDeviceScanner(context) }

    /**
     * All five drivers share the one preferred-device store, and the gateway gets them in this
     * list order.
     */
    private val measurementDrivers: List<MeasurementBleDriver> by lazy {
        listOf(
            LepuBp2aBleDriver(preferredBleDeviceStore),
            UvsTonBleDriver(preferredBleDeviceStore),
            StandardBloodPressureBleDriver(preferredBleDeviceStore),
            LepuEr2BleDriver(preferredBleDeviceStore),
            StandardPulseOximeterBleDriver(preferredBleDeviceStore),
        )
    }

    /**
     * Exposed only as the MeasurementCaptureGateway interface, so callers never depend on the BLE
     * implementation.
     */
    val measurementCaptureGateway: MeasurementCaptureGateway by lazy {
        BleMeasurementCaptureGateway(
            context = context,
            drivers = measurementDrivers,
        )
    }

    /**
     * Pairs the measurement API with the offline store, so this repository is the single entry
     * point for both.
     */
    val measurementRepository: MeasurementRepository by lazy {
        MeasurementRepository(
            api = retrofit.create(MeasurementApi::class.java),
            offlineStore = offlineMeasurementStore,
        )
    }

}

// Stand-in for the BLE measuring devices, which this machine does not have: fake GATT peers on
// Robolectric's Bluetooth shadows. Each kind offers the services its real device has, accepts the
// driver's subscriptions and writes, and answers with frames in the device's own format, built from
// values the test chooses.
package com.bralatix.healthbag.stubs.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Fake GATT peers on Robolectric's Bluetooth shadows. Each connection the app opens to the device
 * is intercepted and given the subclass's services, with notifications allowed on every
 * characteristic, and 50 ms later it is reported CONNECTED from the peer's single worker thread,
 * which also runs every scheduled reply. A Relay sits between the shadow and the app's callback,
 * so characteristic writes and CCCD enables reach onWrite and onSubscribed 20 ms later. notify
 * stops once the latest connection is closed, and stop ends all scheduled work.
 */
private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

fun bleUuid(short: Int): UUID = UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(short))

/**
 * One fake device at [address]. On each connection it shows [services], reports CONNECTED, and
 * hands every write of the driver to [onWrite] and every enabled subscription to [onSubscribed].
 */
abstract class FakeBlePeer(context: Context, val address: String, name: String) {
    val device: BluetoothDevice
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    /** How many GATT connections the app opened to this device. */
    var connections = 0
        private set
    /** Delivers values through the two-argument callback only, as Android 12 and older do. */
    var legacyNotifications = false

    init {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            connections++
            val shadowGatt = shadowOf(newGatt)
            val appCallback = shadowGatt.gattCallback
            services().forEach { service ->
                shadowGatt.addDiscoverableService(service)
                service.characteristics.forEach { shadowGatt.allowCharacteristicNotification(it) }
            }
            gatt = newGatt
            app = appCallback
            shadowGatt.setGattCallback(Relay(appCallback))
            // Unlike a real device, the connection here always succeeds with GATT_SUCCESS,
            // whatever the device's state or the connect arguments.
            later(50) { appCallback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
        }
    }

    protected abstract fun services(): List<BluetoothGattService>

    protected open fun onWrite(characteristic: BluetoothGattCharacteristic, value: ByteArray) = Unit

    protected open fun onSubscribed(characteristic: BluetoothGattCharacteristic) = Unit

    /** Delivers [value] as the framework does: the value is set, then the API 33 callback runs (or the older one, see [legacyNotifications]). */
    @Suppress("DEPRECATION")
    protected fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // A closed connection hears nothing more from the device.
        val currentGatt = gatt?.takeUnless { shadowOf(it).isClosed } ?: return
        characteristic.value = value
        if (legacyNotifications) app?.onCharacteristicChanged(currentGatt, characteristic) else app?.onCharacteristicChanged(currentGatt, characteristic, value)
    }

    protected fun later(delayMs: Long, action: () -> Unit) {
        worker.schedule(action, delayMs, TimeUnit.MILLISECONDS)
    }

    protected fun every(periodMs: Long, action: () -> Unit) {
        worker.scheduleAtFixedRate(action, periodMs, periodMs, TimeUnit.MILLISECONDS)
    }

    fun stop() {
        worker.shutdownNow()
    }

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    protected fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
            if (properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
        }

    /** Passes the shadow's calls on to the app's callback and lets the peer see writes and subscriptions. */
    private inner class Relay(private val target: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = target.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = target.onServicesDiscovered(gatt, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            target.onCharacteristicWrite(gatt, characteristic, status)
            val value = characteristic.value?.copyOf() ?: return
            later(20) { onWrite(characteristic, value) }
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            target.onDescriptorWrite(gatt, descriptor, status)
            val value = descriptor.value ?: return
            if (descriptor.uuid == CCCD && value.any { it.toInt() != 0 }) later(20) { onSubscribed(descriptor.characteristic) }
        }
    }

    companion object {
        /** Grants the Bluetooth permissions and turns the adapter on, as the user would. */
        fun enableBluetooth(context: Context) {
            shadowOf(context.applicationContext as android.app.Application).grantPermissions(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        }
    }
}

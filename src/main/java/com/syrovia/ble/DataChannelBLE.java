/*
 * Drives a BLE link to a printer through a message-driven state machine. It connects, finds a
 * writable characteristic and a notifying one, reads the model string, enables notifications,
 * negotiates an MTU, and then exchanges data. GattCallback passes each callback from the current
 * handle to the machine through post, so the connection steps below are driven by messages rather
 * than run inside Bluetooth callbacks. Outgoing bytes go out in chunkSize pieces, with at most one
 * more buffer held in the pending slot. Incoming notifications are fed byte by byte to a
 * ChannelDataReceiver that exists only while the receive state is active. Fields read from
 * callers' threads are guarded by this object's monitor.
 */
package com.syrovia.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.syrovia.common.AppEnvironment;
import com.syrovia.common.ArrayUtils;
import com.syrovia.common.HexUtils;
import com.syrovia.common.Logger;
import com.syrovia.common.StateMachine;
import com.syrovia.common.StringUtils;
import com.syrovia.data.PrinterInterface;
import com.syrovia.data.PackageReader;
import com.syrovia.printer.IDzPrinter;
import com.syrovia.printer.IDzPrinter2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DataChannelBLE extends StateMachine implements PrinterInterface, PrinterInterface.Transmitter, PrinterInterface.StateListener {

	/**
	 * 协议日志记录者
	 */
	public static final Logger LOG = Logger.getLogger("Printer.DataChannelBLE");

	/**
	 * Falls back to the app-wide context when the constructor gets null; connect passes it to
	 * connectGatt.
	 */
	private Context context;
	/**
	 * device and gatt are protected so that ConnectTask can install them; both are cleared
	 * together in close.
	 */
	protected BluetoothDevice device;
	protected BluetoothGatt gatt;
	/**
	 * mtu holds the last value passed to requestMtu, chunkSize is the number of bytes per
	 * characteristic write, and writeDelay is the number of milliseconds waited after a chunk
	 * result before the next chunk.
	 */
	protected int mtu = 23;
	protected int chunkSize = 20;
	protected int writeDelay = 5;

	/**
	 * The standard Client Characteristic Configuration descriptor, which is queued first when
	 * notifications are enabled.
	 */
	private static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	/**
	 * The two arrays are parallel: entry i pairs an MTU to request with the chunk delay to use if
	 * that MTU is accepted.
	 */
	private static int[] defaultMtuSteps = { 183, 153, 123, 63, 23 };
	private static int[] defaultDelaySteps = { 15, 15, 15, 15, 5 };
	/**
	 * Per-connection copies of the tables, set when the MTU state is entered and cleared when it
	 * is left.
	 */
	private int[] mtuSteps;
	private int[] delaySteps;
	/**
	 * Index of the MTU step being tried; it advances by one on each refusal or timeout.
	 */
	private int stepIndex;

	private BluetoothGattCharacteristic writeCharacteristic;
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Descriptors still to be written while notifications are being enabled.
	 */
	private List<BluetoothGattDescriptor> descriptorQueue;
	/**
	 * Non-null only while the receive state is active, which is why writeBytes and accept refuse
	 * when it is missing.
	 */
	private PackageReader receiver;

	/************************** 待写入的数据缓存 **************************/
	private byte[] writeData;
	/**
	 * writeOffset is the next byte to send and writeRemaining is the count left; both move by one
	 * chunk after each accepted write.
	 */
	private int writeOffset;
	private int writeRemaining;

	/**
	 * A single queued buffer that is promoted once the active buffer finishes; while it is
	 * occupied, further writes are refused.
	 */
	private byte[] pendingData;
	private int pendingOffset;
	private int pendingRemaining;

	/************************** 公开的构造函数 **************************/

	public DataChannelBLE(Context context) {
		super("DzPrinter.DataChannelBLE");
		this.context = context != null ? context : AppEnvironment.getContext();
		// Starts disconnected; that state's enter handler calls close(), which does nothing while
		// no handle is held.
		gotoState(16777216);
	}

	/************************** 公开的命令和接口 **************************/

	public final boolean connect(BluetoothDevice device) {
		if (device == null) return false;
		if (!AppEnvironment.isBluetoothAvailable()) return false;

		// Any Throwable raised here, from connectGatt for example, turns into a false return.
		try {
			ensureRunning();
			// Releases any earlier handle before a new one is made.
			close();
			gotoState(269484032);
			BluetoothGatt gatt = null;
			// Android O and later request the LE transport and the 1M PHY, M through N request the
			// LE transport, and older releases use the plain three-argument form; autoConnect is
			// false in all three.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				gatt = device.connectGatt(this.context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				gatt = device.connectGatt(this.context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
			} else {
				gatt = device.connectGatt(this.context, false, new GattCallback());
			}
			// The new handle is installed by ConnectTask on the machine's queue rather than here,
			// and a null handle is handled there as well.
			post(new ConnectTask(this, gatt, device));
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public final void close() {
		// The handle is taken once so that the null check and gatt.close() act on the same object;
		// a second call finds no handle and returns at once.
		BluetoothGatt gatt = this.gatt;

		if (gatt != null) {
			synchronized (this) {
				this.device = null;
				this.gatt = null;
				this.writeCharacteristic = null;
				this.notifyCharacteristic = null;
			}
			// gatt.close() runs outside the lock, and any exception it throws is only printed.
			try {
				gatt.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			post(new DisconnectTask(this));
		}
	}

	private boolean isReceiverReady() {
		synchronized (this) {
			return (this.receiver != null);
		}
	}

	/************************************************ DataChannel ************************************************/

	@Override
	public final String getAddress() {
		synchronized (this) {
			return BluetoothUtils.getAddress(this.device);
		}
	}

	@Override
	public final boolean supportsFeature(IDzPrinter2.PrinterParam param) {
		// Only bit 0 of the parameter's attributeFlags decides support.
		return (param.attributeFlags & 1) != 0;
	}

	@Override
	public final void dispatch(PackageReader.LengthCalculator calculator) {
		// Sets the length calculator on the receiver that exists at the moment of the call.
		this.receiver.setLengthCalculator(calculator);
	}

	/**
	 * Synchronized on the state machine's lock, so the machine thread cannot finish or drop the
	 * current write between the check and the queueing below.
	 */
	@Override
	public final synchronized boolean writeBytes(byte[] data, int offset, int count) {
		// 写入总是从数据起始位置开始
		if ((data == null) || (count <= 0) || (count > data.length)) {
			// Rejects null data, a count of zero or less, and a count larger than the array.
			return false;
		}
		if (!isReceiverReady()) {
			return false;
		}

		// A buffer is already being sent, so this one takes the pending slot if it is free;
		// handleWriteMessage starts it once the active buffer has drained.
		if (this.writeData != null) {
			if (this.pendingData != null) {
				return false;
			}
			this.pendingData = data;
			this.pendingOffset = 0;
			this.pendingRemaining = count;
			if (LOG.isInfoEnabled()) LOG.info("DataChannelBLE.write(" + count + ") is pending successfully");
			return true;
		}
		this.writeData = data;
		this.writeOffset = 0;
		this.writeRemaining = count;
		// In the shown states, only state 537919488 handles message 513, and it moves on to chunk
		// writing. A zero result is taken as not accepted, so the slot is released and the call
		// fails.
		if (sendMessage(513, 0, null) == 0) {
			this.writeData = null;
			return false;
		}

		if (LOG.isInfoEnabled()) LOG.info("DataChannelBLE.write(" + count + ") is submitted successfully");
		return true;
	}

	@Override
	public final boolean accept(boolean isAuto) {
		if (!isReceiverReady()) return false;
		// In state 537919488, arg 1 starts RSSI polling; in the polling state, arg 0 returns to
		// state 537919744.
		return sendMessage(514, isAuto ? 1 : 0, null) != 0;
	}

	/************************************************ MY METHODS ************************************************/

	// 缩写UUID，如果可以缩写到四位的，就返回缩写结果，否则返回输入结果
	private static String shortenUuid(String uuid) {
		if (StringUtils.isEmpty(uuid)) return uuid;
		// Upper-casing first makes the suffix test ignore case, so every non-empty result comes
		// back in upper case.
		uuid = StringUtils.toUpper(uuid);
		if (!uuid.startsWith("0000") || !uuid.endsWith("-0000-1000-8000-00805F9B34FB")) {
			return uuid;
		}
		// Characters 4 to 7 form the short form; for example,
		// "0000ffe0-0000-1000-8000-00805f9b34fb" gives "FFE0".
		return StringUtils.substring(uuid, 4, 8);
	}

	// 展开UUID，将四位的缩写UUID补全为完整的UUID
	private static String expandUuid(String uuid) {
		if (StringUtils.isEmpty(uuid)) return uuid;
		// Only four-character input is expanded; for example, "2A24" becomes
		// "00002A24-0000-1000-8000-00805F9B34FB".
		if (uuid.length() == 4) {
			return "0000" + uuid + "-0000-1000-8000-00805F9B34FB";
		}
		return uuid;
	}

	/************************************************ 状态机消息处理 ************************************************/

	/********************************************************************************
	 * <h1>处理状态机消息，返回非0表示消息已被处理。</h1>
	 * 
	 * @param state
	 * @param msg
	 * @param arg
	 * @param obj
	 ********************************************************************************/
	@Override
	public final int handleMessage(int state, int msg, int arg, Object obj) {
		switch (state) {
			// 未连接状态
			case 16777216: {
				// Entering this state releases any handle. The DisconnectTask that close posts
				// re-enters this state, and on that pass no handle is left, so it goes no further.
				if (msg == MSG_ENTER) {
					close();
				}
			} return 0;

			// 连接中（父状态）
			case 268435456: {
				switch (msg) {
					// 进入状态，开始连接设备，10秒超时
					case MSG_ENTER: {
						onStateChanged(IDzPrinter.PrinterState.Connecting);
						startStateTimer(10000L);
					} break;

					case MSG_LEAVE: stopStateTimer(); break;

					// No later step finished within the 10-second window, so the connection
					// attempt is abandoned.
					case MSG_STATE_TIMER: {
						gotoState(16777216);
						return 1;
					}

					default: break;
				}
			} return 0;

			// State 269484032 waits for the link to come up, and state 270532608 waits for service
			// discovery.
			case 269484032: return handleConnectState(msg, arg);
			case 270532608: return handleServiceDiscovery(msg, arg);

			// 读取设备型号
			case 270598144: {
				switch (msg) {
					case MSG_ENTER: {
						// Reads the Model Number String (2A24) from the Device Information service
						// (180A). If either one is missing, the machine skips ahead to enabling
						// notifications.
						BluetoothGattService service = this.gatt.getService(UUID.fromString(expandUuid("180A")));
						if (service == null) {
							gotoState(271581184);
							return 1;
						}
						BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(expandUuid("2A24")));
						if (characteristic == null) {
							gotoState(271581184);
							return 1;
						}
						this.gatt.readCharacteristic(characteristic);
						startTimer(1000L);
					} return 0;

					case MSG_LEAVE: stopTimer(); return 0;

					// Message 6 and the 1-second timeout both move on without looking at the
					// value; handleMtuMessage later reads it from the characteristic.
					case 6:
					case MSG_TIMER: {
						gotoState(271581184);
					} return 1;

					default: return 0;
				}
			}

			case 271581184: return handleNotifyMessage(msg);
			case 272629760: return handleMtuMessage(msg, arg);
			case 536870912: return handleReceiveMessage(msg, obj);

			// 已连接，等待写入
			case 537919488: {
				switch (msg) {
					case 513: {
						// Message 513 comes from writeBytes and starts chunk writing.
						gotoState(538968320);
					} return 1;

					case 514: {
						if (arg != 0) gotoState(537920512);
					} return 1;

					default: return 0;
				}
			}

			case 537920512: return handleRssiMessage(msg, arg, obj);

			// 写数据（父状态）
			case 538968064: {
				switch (msg) {
					// A non-zero arg on message 257 while a buffer is active fails the whole
					// write.
					case 257: {
						if ((this.writeData != null) && (arg != 0)) {
							onWriteFinished(false);
						}
					} return 1;

					case MSG_ENTER: {
						if (LOG.isDebugEnabled()) LOG.debug("mBluetoothGatt.writeCharacteristic() start " + this.writeRemaining + ((this.writeRemaining >= 2) ? (", command " + HexUtils.toHex(this.writeData[1 + this.writeOffset])) : ""));
						// The overall deadline is 3 ms per byte plus 3 seconds; for example, 1000
						// bytes get 6000 ms.
						startStateTimer(this.writeRemaining * 3 + 3000);
					} break;

					case MSG_LEAVE: {
						if (LOG.isDebugEnabled()) LOG.debug("mBluetoothGatt.writeCharacteristic() finished.");
						// Leaving the write states drops both the active and the queued buffer; a
						// queued one is reported as failed.
						if (this.pendingData != null) post(new WriteFinishedTask(this, this.pendingData, false));
						this.writeData = this.pendingData = null;
						stopStateTimer();
					} break;

					case MSG_STATE_TIMER: {
						// The whole write has run past its deadline, so it is reported as failed.
						onWriteFinished(false);
					} return 1;

					default: break;
				}
			} return 0;

			case 538968320: return handleWriteMessage(msg);

			// 等待数据块写入完成
			case 538968576: {
				switch (msg) {
					case 257: {
						// With arg 0, the next chunk is scheduled writeDelay ms later, which is 5
						// ms by default; a delay of 0 still goes through the timer.
						if ((this.writeData != null) && (arg == 0)) {
							startTimer(this.writeDelay);
						}
					} return 0;

					// If no message 257 arrives, this timer moves on after 3 ms per chunk byte
					// plus 2 seconds, which is 2060 ms for 20-byte chunks.
					case MSG_ENTER: startTimer(this.chunkSize * 3 + 2000); break;
					case MSG_LEAVE: stopTimer(); break;

					case MSG_TIMER: {
						// Whichever timer fires, control returns to the chunk-writing state for
						// the next piece.
						gotoState(538968320);
					} return 1;

					default: break;
				}
			} return 0;

			default: return 0;
		}
	}

	private int handleConnectState(int msg, int arg) {
		switch (msg) {
			case 1: {
				// Message 1 acts only when arg is STATE_CONNECTED; any other arg is consumed and
				// the state does not change.
				if (arg == BluetoothProfile.STATE_CONNECTED) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							// High connection priority shortens the connection interval; the call
							// exists from Lollipop onward.
							this.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					try {
						// discoverServices only starts discovery; its result is awaited in state
						// 270532608.
						if (this.gatt.discoverServices()) {
							gotoState(270532608);
							return 1;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// A refused call or an exception ends the attempt in the disconnected state.
					gotoState(16777216);
				}
			} return 1;

			case MSG_ENTER: startTimer(10000L); break;
			case MSG_LEAVE: stopTimer(); break;
			case MSG_TIMER: gotoState(16777216); return 1;

			default: break;
		}
		return 0;
	}

	private int handleServiceDiscovery(int msg, int arg) {

		switch (msg) {
			case 2: {
				boolean hasCharacteristic = false;
				// Discovery status 0 means success; any other status falls through to the
				// disconnected state.
				if (arg == 0) {
					try {
						List<BluetoothGattService> services = this.gatt.getServices();
						if ((services != null) && (services.size() > 0) && (this.gatt != null)) {
							for (BluetoothGattService service : services) {
								// The scan stops once both characteristics are known. A pair
								// completed inside the last service is not seen by this check, so
								// the check is repeated after the loop.
								if ((this.writeCharacteristic != null) && (this.notifyCharacteristic != null)) {
									hasCharacteristic = true;
									break;
								}
								String u = shortenUuid(service.getUuid().toString());
								List<BluetoothGattCharacteristic> characteristics = null;
								// The range test compares strings, which matches numeric order
								// here because short forms are always four upper-case hex digits.
								if (u.length() <= 4) {
									// 跳过 1800~2AFF 范围内的标准服务以及 FFC0 服务
									if (((u.compareTo("1800") < 0) || (u.compareTo("2AFF") > 0)) && !"FFC0".equals(u)) {
										List<BluetoothGattCharacteristic> cs = service.getCharacteristics();
										if ((cs != null) && (cs.size() > 0)) {
											characteristics = cs;
										}
									}
								} else if (!"E7810A71-73AE-499D-8C15-FAA9AEF0C3F2".equalsIgnoreCase(u)) {
									List<BluetoothGattCharacteristic> cs = service.getCharacteristics();
									if ((cs != null) && (cs.size() > 0)) {
										characteristics = cs;
									}
								}
								if (characteristics != null) {
									for (BluetoothGattCharacteristic characteristic : characteristics) {
										// FFE0 服务下只使用 FFE1 特征写数据
										if ((this.writeCharacteristic == null) && (((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) || ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0))
												&& (!"FFE0".equalsIgnoreCase(shortenUuid(service.getUuid().toString())) || "FFE1".equalsIgnoreCase(shortenUuid(characteristic.getUuid().toString())))) {
											this.writeCharacteristic = characteristic;
										}

										// A characteristic is taken for notifications only if it
										// notifies and does not indicate; one that does both is
										// passed over.
										if ((this.notifyCharacteristic == null) && 
												((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) && 
												((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)) {
											this.notifyCharacteristic = characteristic;
										}
									}
								}
							}

							if ((this.writeCharacteristic != null) && (this.notifyCharacteristic != null)) hasCharacteristic = true;
						}

						// When both characteristics are found, the model string is read next. A
						// non-zero status, a missing characteristic or an exception ends in the
						// disconnected state instead.
						if (hasCharacteristic) {
							gotoState(270598144);
							return 1;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				gotoState(16777216);
			} return 1;

			// Reports Connected2 on entry and allows 10 seconds for the discovery result.
			case MSG_ENTER: onStateChanged(IDzPrinter.PrinterState.Connected2); startTimer(10000L); break;
			case MSG_LEAVE: stopTimer(); break;
			case MSG_TIMER: gotoState(16777216); return 1;

			default: break;
		}
		return 0;
	}

	private int handleMtuMessage(int msg, int arg) {
		switch (msg) {
			case MSG_ENTER: {
				this.mtuSteps = defaultMtuSteps;
				this.delaySteps = defaultDelaySteps;
				// Before Android M, or for one listed manufacturer string, the default tables are
				// used from index 3, which means MTU 63 with a 15 ms delay; otherwise the scan
				// starts at index 0.
				int defaultIndex = 3;
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !StringUtils.isEqual(Build.MANUFACTURER, "LeMobile")) {
					BluetoothGatt gatt = this.gatt;
					String modelName = null;
					if (gatt != null) {
						BluetoothGattService service = gatt.getService(UUID.fromString(expandUuid("180A")));
						if (service != null) {
							BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(expandUuid("2A24")));
							if (c != null) {
								modelName = c.getStringValue(0);
							}
						}
					}

					if (!StringUtils.isEmpty(modelName)) {
						// Only the text after the last '-' is compared, so "ABC-XYZ" is checked as
						// "XYZ". A match replaces both tables with three-step ones, and no match
						// keeps the five defaults.
						int modelIndex = modelName.lastIndexOf('-');
						if (modelIndex >= 0) {
							modelName = modelName.substring(modelIndex + 1);
						}
						if ("MT_DF1".equalsIgnoreCase(modelName)) {
							this.mtuSteps = new int[] { 123, 63, 23 };
							this.delaySteps = new int[] { 10, 7, 4 };
						} else if ("DF1".equalsIgnoreCase(modelName)) {
							this.mtuSteps = new int[] { 183, 63, 23 };
							this.delaySteps = new int[] { 10, 7, 4 };
						} else if ("DF2".equalsIgnoreCase(modelName)) {
							this.mtuSteps = new int[] { 123, 63, 23 };
							this.delaySteps = new int[] { 6, 4, 0 };
						} else if ("DF4".equalsIgnoreCase(modelName)) {
							this.mtuSteps = new int[] { 183, 63, 23 };
							this.delaySteps = new int[] { 0, 0, 0 };
						}
					}
					defaultIndex = 0;
				}
				this.stepIndex = defaultIndex;
				// The request is issued 1 ms later from the ticker rather than inside the enter
				// handler.
				startTicker(1L);
				return 0;
			}

			case MSG_LEAVE: {
				// writeDelay comes from the step that was reached. If every step was refused or
				// timed out, stepIndex ends past the end and the delay falls back to 5 ms.
				if (this.stepIndex < this.delaySteps.length) {
					this.writeDelay = this.delaySteps[this.stepIndex];
				} else {
					this.writeDelay = 5;
				}
				this.mtuSteps = null;
				this.delaySteps = null;
				stopTimer();
				stopTicker();
			} return 0;

			case MSG_TICKER: {
				try {
					// mtu is set to the requested value before the call. If the request is refused
					// or throws, negotiation stops at the current step.
					if (this.gatt.requestMtu(this.mtu = this.mtuSteps[this.stepIndex])) {
						startTimer(3000L);
						return 1;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				gotoState(537919744);
			} return 1;

			// MTU 协商结果或者超时，失败时尝试下一个 MTU
			case 4:
			case MSG_TIMER: {
				// Because of the short-circuit, an accepted message 4 (arg 0) leaves stepIndex
				// where it is. A refusal or a 3-second timeout moves to the next entry, for
				// example from 183 to 153, and running off the end moves on.
				if ((msg == 4) && (arg == 0) || (++this.stepIndex >= this.mtuSteps.length)) {
					gotoState(537919744);
				} else {
					startTicker(1L);
				}
			} return 1;

			default: break;
		}
		return 0;
	}

	private int handleNotifyMessage(int msg) {
		switch (msg) {
			case MSG_ENTER: {
				// This enables notifications locally; the peripheral side is enabled by the
				// descriptor writes that follow.
				this.gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
				List<BluetoothGattDescriptor> others = new ArrayList<BluetoothGattDescriptor>();
				this.descriptorQueue = new ArrayList<BluetoothGattDescriptor>();
				List<BluetoothGattDescriptor> descriptors = this.notifyCharacteristic.getDescriptors();
				// The configuration descriptor is queued first, followed by the characteristic's
				// other descriptors in their own order; all of them are given
				// ENABLE_NOTIFICATION_VALUE.
				BluetoothGattDescriptor descriptor = this.notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);

				if (descriptor != null) {
					this.descriptorQueue.add(descriptor);
					others.addAll(descriptors);
					others.remove(descriptor);
				} else {
					others.addAll(descriptors);
				}
				this.descriptorQueue.addAll(others);
				startTimer(3000L);
				startTicker(10L);
			} return 0;

			case MSG_LEAVE: {
				this.descriptorQueue = null;
				stopTimer();
				stopTicker();
			} return 0;

			// No descriptor write completed within 3 seconds, so the connection is dropped.
			case MSG_TIMER: gotoState(16777216); return 1;

			case 3:
			// Message 3 and the ticker both take the next descriptor, so only one write is
			// outstanding at a time. A descriptor that cannot be set or written is skipped after
			// 10 ms.
			case MSG_TICKER: {
				/*********************************** 依次写入描述符 ***********************************/
				if ((this.descriptorQueue != null) && !this.descriptorQueue.isEmpty()) {
					BluetoothGattDescriptor descriptor = this.descriptorQueue.get(0);
					this.descriptorQueue.remove(0);
					try {
						if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
							if (this.gatt.writeDescriptor(descriptor)) {
								startTimer(3000L);
								return 1;
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					startTicker(10L);
				} else {
					// With the queue empty, MTU negotiation follows on Lollipop and later, where
					// requestMtu exists; older releases go straight to state 537919744.
					gotoState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 272629760 : 537919744);
				}
			} return 1;

			default: break;
		}
		return 0;
	}

	private int handleReceiveMessage(int msg, Object obj) {
		switch (msg) {
			case MSG_ENTER: {
				// The receiver is swapped under the lock because writeBytes and accept test it
				// from caller threads.
				synchronized (this) {
					this.receiver = new ChannelDataReceiver(this);
				}
				onStateChanged(IDzPrinter.PrinterState.Connected);
				break;
			}

			case MSG_LEAVE: {
				synchronized (this) {
					this.receiver = null;
				}
				break;
			}

			case 258: {
				// Message 258 carries the notified bytes, and each byte is fed in order; complete
				// packets come back through ChannelDataReceiver to send.
				PackageReader receiver = this.receiver;
				byte[] data = (byte[]) obj;
				if ((data != null) && (data.length > 0)) {
					for (byte b : data) {
						receiver.feedByte(b);
					}
				}
				return 1;
			}

			default: break;
		}
		return 0;
	}

	private int handleRssiMessage(int msg, int arg, Object obj) {
		switch (msg) {
			// A reading is forwarded to onProgress only when arg is 0, the value is an Integer and
			// it is negative. The next read is scheduled 300 ms later in every case.
			case 5: {
				if (arg == 0) {
					if ((obj instanceof Integer)) {
						int rssi = (Integer) obj;
						if (rssi < 0) {
							onProgress(rssi);
						}
					}
				}
				startTimer(300L);
			} return 1;

			case MSG_TIMER: {
				try {
					// If readRemoteRssi is accepted, the machine waits for message 5; otherwise it
					// retries after 3 seconds.
					if (this.gatt.readRemoteRssi()) return 1;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				startTimer(3000L);
			} return 1;

			// accept(false) ends polling and returns to state 537919744.
			case 514: { if (arg == 0) gotoState(537919744); } break;

			case MSG_ENTER: startTimer(10L); break;
			case MSG_LEAVE: stopTimer(); break;

			default: break;
		}
		return 0;
	}

	private int handleWriteMessage(int msg) {
		switch (msg) {
			// A zero timer means each chunk is written from the timer, including after every
			// return from the chunk-wait state.
			case MSG_ENTER: startTimer(0L); break;
			case MSG_LEAVE: stopTimer(); break;

			case MSG_TIMER: {
				/*********************************** 写操作 ***********************************/
				if (this.writeRemaining <= 0) {
					onWriteFinished(true);
					if (this.pendingData != null) {
						this.writeData = this.pendingData;
						this.writeOffset = this.pendingOffset;
						this.writeRemaining = this.pendingRemaining;
						this.pendingData = null;
						if (LOG.isInfoEnabled()) LOG.info("DataChannelBLE.write(" + this.writeRemaining + ") for pending data");
						// The write state timeout is sized again for the promoted buffer.
						startStateTimer(this.writeRemaining * 3 + 3000);
						startTimer(0L);
					} else {
						gotoState(537919744);
					}
				} else {
					try {
						// For example, 50 bytes with a chunkSize of 20 go out as 20, 20 and then
						// 10.
						int count = Math.min(this.writeRemaining, this.chunkSize);
						byte[] buffer = null;
						byte[] data = this.writeData;
						int start = this.writeOffset;
						int end = start + count;
						// Copies the range [start, end) from data, clipped to the array's length.
						if ((data != null) && (start >= 0) && (end >= 0) && (start < end) && (start < data.length)) {
							if (end > data.length) end = data.length;
							buffer = new byte[end - start];
							ArrayUtils.copy(buffer, 0, data, start, end);
						}
						if (LOG.isDebugEnabled()) LOG.debug("mBluetoothGatt.writeCharacteristic() count = " + count);
						// Every chunk is sent as a write without response.
						this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
						if (this.writeCharacteristic.setValue(buffer) && this.gatt.writeCharacteristic(this.writeCharacteristic)) {
							// The offsets advance only when both setValue and writeCharacteristic
							// accept the chunk; otherwise the whole write fails.
							this.writeOffset += count;
							this.writeRemaining -= count;
							gotoState(538968576);
							return 1;
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					onWriteFinished(false);
				}
			} return 1;

			default: break;
		}
		return 0;
	}

	/**
	 * 检查某个Gatt对象的回调函数是否是当前连接？
	 * 
	 * @param gatt
	 *            当前连接的Gatt对象
	 * @return 如果是当前连接返回true，否则返回false
	 */
	protected final boolean isCurrentGatt(BluetoothGatt gatt) {
		// Compares by identity under the lock, so callbacks from a closed or replaced handle are
		// ignored.
		synchronized (this) {
			return (gatt == this.gatt);
		}
	}

	/**
	 * Clears the active slot before posting the result. Success leaves the state unchanged for
	 * handleWriteMessage to continue. Failure moves to state 537919744, and leaving the write
	 * states there also fails any queued buffer.
	 */
	private void onWriteFinished(boolean success) {
		byte[] data = this.writeData;
		this.writeData = null;
		if (success) {
			LOG.info("DataChannelBLE.writeFinished() success.");
		} else {
			LOG.error("DataChannelBLE.writeFinished() failed.");
		}
		post(new WriteFinishedTask(this, data, success));

		if (!success) {
			gotoState(537919744);
		}
	}

	/**
	 * Each callback drops events from any handle other than the current one, logs them, and posts
	 * a task carrying the status and values to the machine.
	 */
	public final class GattCallback extends BluetoothGattCallback {
		final DataChannelBLE channel = DataChannelBLE.this;

		protected GattCallback() {
		}

		@Override
		public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) LOG.debug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
				DataChannelBLE.this.post(new ConnectStateTask(this, gatt, status, newState));
			}
		}

		@Override
		public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getServices() + ", " + status + ")");
				}
				DataChannelBLE.this.post(new ServiceDiscoveryTask(this, gatt, status));
			}
		}

		@Override
		public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) LOG.debug("MyBluetoothGattCallback.onCharacteristicRead(" + gatt.getDevice() + ", " + status + ")");
				DataChannelBLE.this.post(new CharacteristicTask(this, gatt, status));
			}
		}

		@Override
		public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) LOG.debug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
				DataChannelBLE.this.post(new DescriptorTask(this, gatt, status));
			}
		}

		@Override
		public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) LOG.debug("MyBluetoothGattCallback.onMtuChanged(" + gatt.getDevice() + ", " + mtu + ", " + status + ")");
				DataChannelBLE.this.post(new MtuChangeTask(this, gatt, status, mtu));
			}
		}

		@Override
		public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) LOG.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
				DataChannelBLE.this.post(new RssiTask(this, gatt, status, rssi));
			}
		}

		@Override
		public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				if (LOG.isVerboseEnabled()) LOG.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
				DataChannelBLE.this.post(new CharacteristicWriteTask(this, gatt, status));
			}
		}

		@Override
		public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			if (DataChannelBLE.this.isCurrentGatt(gatt)) {
				// The value is taken here on the callback thread and sent with the task; null or
				// empty values are not posted.
				byte[] value = characteristic.getValue();
				if ((value != null) && (value.length > 0)) {
					if (LOG.isVerboseEnabled()) LOG.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + value.length + ")");
					DataChannelBLE.this.post(new CharacteristicChangedTask(this, gatt, value));
				}
			}
		}
	}

}

/*
 * A bound Android service that opens and drives GATT connections to several Bluetooth LE
 * controllers at once; each connection is a BluetoothGatt that callers pass back into its methods.
 * Clients bind through LocalBinder, call initialize before connect, and every connection made by
 * connect reports to the one shared mGattCallback. That callback updates the AppGlobal controller
 * records and the reconnect list kept in shared preferences, and it turns successful connection,
 * discovery, read, notify, write and RSSI events into broadcast Intents tagged with the device
 * address. Reads and writes look up the controller service and then a characteristic by UUID, so
 * they only take effect once service discovery has found that service. Unbinding closes the gatt
 * of each controller in AppGlobal.melmefenControllers.
 */
package com.melmefen.slingshot.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.controller.command.manager.AnimationPayloadManager;
import com.melmefen.slingshot.controller.command.manager.ColorPayloadManager;
import com.melmefen.slingshot.controller.command.manager.MonoColorPayloadManager;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.util.XKGPreference;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/*
* Bluetooth LE Service connects with our controllers and manages the 
* connection. This class handles all of the responsibilities of 
* interacting with the Bluetooth LE device and returning the required 
* results back to the UI.
* 
*************************************************************************/
public class BluetoothLeService extends Service
{	
	/**
	 * Extra key holding the characteristic UUID as an upper-case string, sent with data and write
	 * broadcasts.
	 */
	public static final String CHARACTERISTIC_UUID = "CHARACTERISTIC_UUID";
	
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * Extra key carrying the device MAC address on every broadcast this service sends, so
	 * receivers can tell which controller an event belongs to.
	 */
	public static final String DEVICE_ADDRESS = "DEVICE_ADDRESS";

	// Bluetooth connection states that can be broadcast to the UI
	public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
	
	public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
	
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
	
	/**
	 * Action for characteristic values that arrive either from a read or from a notification.
	 */
	public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
	
	/**
	 * Extra key for the value decoded as a String; BYTE_DATA carries the same value as raw bytes.
	 */
	public static final String EXTRA_DATA = "EXTRA_DATA";
	
	public static final String BYTE_DATA = "BYTE_DATA";
	
	/**
	 * Action broadcast after a successful write to one of the five controller-info
	 * characteristics.
	 */
	public static final String CONTROLLER_INFO_CHANGED = "ControllerInfoChanged";

    public static final String SETTING_CHANGED = "SettingChanged";
    
    public static final String ACTION_CHAR_WRITE = "ACTION_CHAR_WRITE";
	
	public static final String RSSI = "RSSI";
	
	/**
	 * Cached across initialize calls; only the adapter is fetched again each time.
	 */
	private BluetoothManager mBluetoothManager;
	
	/**
	 * Set to the service itself in onBind.
	 */
	Context context;
	
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Runs when a connection comes up. It first checks the comma-separated reconnect list in
	 * shared preferences and then hands the gatt to the matching paired controller.
	 */
	private void initializeController(BluetoothGatt gatt)
	{
		BluetoothDevice device = gatt.getDevice();
		
		SharedPreferences pref = getSharedPreferences(XKGPreference.MelmeFenPreference, MODE_PRIVATE);
		String strDisconnectedMacAddress = pref.getString("DisconnectedControllerDeviceAddress", "");
		
		// An empty stored list skips the reconnect bookkeeping entirely.
		if(!strDisconnectedMacAddress.equals(""))
		{
			String arrDisconnectedMacAddress[] = strDisconnectedMacAddress.split(",");
			int iLen = arrDisconnectedMacAddress.length;
			
			if(iLen > 0)
			{
				for(int index = 0; index < iLen; index++)
				{
					// Example: stored "A,B,C" and device B connects. The flag is set and the list
					// is rewritten as "A,C". Every entry equal to B is dropped, duplicates
					// included.
					if(arrDisconnectedMacAddress[index].equals(device.getAddress()))
					{
						//it's a controller for reconnection
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("ReconnectedByItSelf", true);
						
						String newDisconnectedControllerMacAddress = "";
						
						for(int index1 = 0; index1 < iLen; index1++)
						{
							if(device.getAddress().equals(arrDisconnectedMacAddress[index1]) == false)
							{
								if(newDisconnectedControllerMacAddress.equals(""))
								{
									newDisconnectedControllerMacAddress = newDisconnectedControllerMacAddress + arrDisconnectedMacAddress[index1];
								}
								else
								{
									newDisconnectedControllerMacAddress = newDisconnectedControllerMacAddress + "," + arrDisconnectedMacAddress[index1];
								}
							}
						}   
						editor.putString("DisconnectedControllerDeviceAddress", newDisconnectedControllerMacAddress);
						
						// commit writes synchronously, so the new list is on disk before the
						// controller is initialised.
						editor.commit();
						
						break;
					}
				}
			}
		}
		
		// Matching is by MAC address. Each matching queued controller is marked Initializing,
		// takes this gatt and device, and service discovery is started. Its results arrive later
		// in onServicesDiscovered.
		for(MelmeFenController controller : AppGlobal.pairedControllerQueue)
		{
			if(controller.getBluetoothDevice().getAddress().equals(device.getAddress()))
			{
				controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Initializing);
				controller.setGatt(gatt);
				controller.setBluetoothDevice(device);
				controller.setControllerType(device.getName());
				discoverServices(gatt);
			}
		}
		
		Log.i(TAG, "Controller initializing...");
	}
	
	public void broadcastRssiUpdate(BluetoothGatt gatt, int rssi)
	{
		// Sent to MainActivity.RSSI_UPDATED rather than to an action defined here.
		Intent rssiIntent = new Intent(MainActivity.RSSI_UPDATED).putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress()).putExtra(RSSI, rssi);
		sendBroadcast(rssiIntent);
	}
	
	/**
	 * Maps the written characteristic to a setting index from 0 to 4. Any other UUID leaves -1, so
	 * no broadcast is sent. The switch matches only if the constants are written in upper case,
	 * because the UUID string is upper-cased first.
	 */
	private void broadcastCharWriteUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
	{
		int iControllerSetting = -1;
		String strUUID = characteristic.getUuid().toString().toUpperCase();
		switch(strUUID)
		{
		case MelmeFenGattAttributes.CONTROLLER_NAME: iControllerSetting = 0; break;
		case MelmeFenGattAttributes.ZONE_2_NAME: iControllerSetting = 2; break;
		case MelmeFenGattAttributes.ZONE_1_NAME: iControllerSetting = 1; break;
		case MelmeFenGattAttributes.SETTING: iControllerSetting = 3; break;
		case MelmeFenGattAttributes.TIME_CHARACTERISTIC: iControllerSetting = 4; break;
		}
		
		if(iControllerSetting == 0 || iControllerSetting == 1 || iControllerSetting == 2 || iControllerSetting == 3 || iControllerSetting == 4 )
		{
			Intent intent = new Intent(CONTROLLER_INFO_CHANGED).putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress())
					.putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString().toUpperCase());
				sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends an action whose only extra is the device address.
	 */
	private void broadcastUpdate(BluetoothGatt gatt, final String action)
	{
		final Intent intent = new Intent(action);
		intent.putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress());
		sendBroadcast(intent);
	}
	
	/**
	 * A null or empty value sends nothing. Otherwise the broadcast carries the value as a String
	 * built with the platform charset, the raw bytes, the address and the upper-case UUID.
	 */
	private void broadcastUpdate_CharReadOrChanged(BluetoothGatt gatt, final String action, BluetoothGattCharacteristic characteristic) 
	{
		final Intent intent = new Intent(action);

		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) 
		{
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for(byte byteChar : data)
			{
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			
			intent.putExtra(EXTRA_DATA, new String(data)).putExtra(DEVICE_ADDRESS, gatt.getDevice().getAddress());
			intent.putExtra(BYTE_DATA, data);
			intent.putExtra(CHARACTERISTIC_UUID, characteristic.getUuid().toString().toUpperCase());
			
			sendBroadcast(intent);
		}
	}
	
	/**
	 * One callback instance is shared by every connection. Each handler finds the controller
	 * through gatt.getDevice().
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() 
	{	
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{
            // The status argument is not checked. Only the new state decides the branch, and
            // intermediate states such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
                // Runs before the connected broadcast, so receivers already see the controller
                // marked Initializing.
                initializeController(gatt);
                broadcastUpdate(gatt, ACTION_GATT_CONNECTED);
                Log.i(TAG, "Connected to GATT server.");
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
            	// The copy of the controller list is taken before the disconnect broadcast is
            	// sent.
            	AppGlobal.tempControllersBeforeUpdate = new ArrayList<MelmeFenController>(AppGlobal.melmefenControllers);
            	
                broadcastUpdate(gatt, ACTION_GATT_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server.");
            }
		};
		
		@Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED get nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
            	broadcastUpdate(gatt, ACTION_GATT_SERVICES_DISCOVERED);
            } 
            else 
            {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
		
		@Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic,
                int status) 
		{
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
            	broadcastUpdate_CharReadOrChanged(gatt, ACTION_DATA_AVAILABLE, characteristic);
            }
        }
		
		@Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) 
		{
			// Notifications use the same action and extras as reads, so receivers cannot tell the
			// two apart.
			broadcastUpdate_CharReadOrChanged(gatt, ACTION_DATA_AVAILABLE, characteristic);
        }
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) 
		{
			// A failed write is only logged; no broadcast tells the UI about it.
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.i(TAG, "Characteristic write success");
				
				broadcastCharWriteUpdate(gatt, characteristic);
			}
			else
			{
				Log.i(TAG, "Characteristic write failed");
			}
		}
		
		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
		{
			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Log.i(TAG, "Read remote RSSI success : " + rssi);
				broadcastRssiUpdate(gatt, rssi);
			}
			else
			{
				Log.i(TAG, "Read remote RSSI falied");
			}
		}
	};
	
	private final IBinder mBinder = new LocalBinder();
	
	/**
	 * Lets in-process clients get the service instance directly after binding.
	 */
	public class LocalBinder extends Binder 
	{
    	public BluetoothLeService getService() 
    	{
            return BluetoothLeService.this;
        }
    }
	
	@Override
    public IBinder onBind(Intent intent) 
	{
		context = this;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) 
    {
        // Closes every controller gatt when the last client unbinds.
        close();
        
        return super.onUnbind(intent);
    }

    // Initializes the bluetooth adapter and makes sure Bluetooth LE is 
    // supported on the device.
    public boolean initialize() 
    {
        if (mBluetoothManager == null) 
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            
            if (mBluetoothManager == null) 
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // Fetched again on each call, so initialize can be repeated safely.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        
        if (mBluetoothAdapter == null) 
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    // Connects to a Bluetooth LE device using the device MAC address 
    // and instantiates a Gatt object which serves as a client for the 
    // device of access to Bluetooth services.
    public BluetoothGatt connect(final String address) 
    {
        // Fails with null until initialize has succeeded.
        if (mBluetoothAdapter == null || address == null) 
        {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        
        if (device == null) 
        {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return null;
        }

        // autoConnect is false, so a direct connection is attempted once. All events for the
        // returned gatt go to mGattCallback.
        BluetoothGatt gattobj = device.connectGatt(this, false, mGattCallback);
        
        // Clears the gatt's cached services so that discovery on this connection reads them from
        // the device.
        refreshDeviceCache(gattobj);
        
        Log.d(TAG, "Trying to create a new connection.");
        return gattobj;
    }
    
    // Reflection method to call private refresh in BluetoothGatt - BluetoothGatt.refresh()
    private boolean refreshDeviceCache(BluetoothGatt gatt)
    {   
        // Finds a public no-argument method named refresh on the gatt's runtime class and returns
        // its Boolean result. If it is not found or throws, the error is logged and false is
        // returned.
        try 
        {
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);

            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt, new Object[0])).booleanValue();
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "An exception occured while refreshing device");
        }

        return false;
    }

    // Disconnects an existing connection or cancel a pending connection.
    public void disconnect(BluetoothGatt gatt) 
    {
        // The disconnect is only requested here. onConnectionStateChange later reports
        // STATE_DISCONNECTED, and the gatt stays open until close.
        if (mBluetoothAdapter == null || gatt == null) 
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
        gatt.disconnect();
        refreshDeviceCache(gatt);
    }

    // After using a given Bluetooth LE device, the app must call this 
    // method to ensure resources are released properly.
    public void close() 
    {
    	for(MelmeFenController controller : AppGlobal.melmefenControllers)
    	{
    		BluetoothGatt gatt = controller.getGatt();
    		
    		if(gatt != null)
	    	{
	    		gatt.close();
	    	}
    	}
    }
    
    /**
     * Writes a String value using the characteristic's current write type. A null gatt, a missing
     * service or a missing characteristic makes it return silently, with no log.
     */
    public synchronized void manageWriteChar(String charUUID,String charValue,BluetoothGatt gatt)
	{
		if (gatt == null) {return;}
		
		BluetoothGattService bgs = this.getControllerService(gatt);
		
		if (bgs == null) {return;}
		
		BluetoothGattCharacteristic bgc = bgs.getCharacteristic(UUID.fromString(charUUID));
		
		if(bgc == null) {return;}
        
        bgc.setValue(charValue);
        
        writeCharacteristic(bgc, gatt);
	}
    
    /**
     * The whole payload is built and sent by ColorPayloadManager, which is given this service.
     */
    public synchronized void writeColors( int controllerID, byte propertyMode, BluetoothGatt gatt ) 
    {
    	new ColorPayloadManager(this).manageColorPayload(controllerID, propertyMode, gatt);
    }
    
    public synchronized void writeMonoColors( int controllerID, byte propertyMode, BluetoothGatt gatt ) 
    {
    	new MonoColorPayloadManager(this).manageColorPayload(controllerID, propertyMode, gatt);
    }
    
    /**
     * Starts the payload with three header bytes: the effect, 5 and 0xFF. AnimationPayloadManager
     * then completes it with the colors. setRGBAnimation builds the same header.
     */
    public synchronized void writeBaseAnimation( byte animationEffect, List<Short> colors, BluetoothGatt gatt )
    {
    	List<Byte> payload = new ArrayList<Byte>( Arrays.asList( animationEffect, new Byte("5"), (byte)0xFF ) );
    	new AnimationPayloadManager(this, gatt).managePayload(payload, colors);
    }	    
    
    /**
     * Unlike the other animation methods, the caller supplies the complete header payload.
     */
    public synchronized void setRGBDefaultAnimation( List<Byte> payload, List<Short> bufferBytes, BluetoothGatt gatt )
    {
    	new AnimationPayloadManager(this, gatt).managePayload(payload, bufferBytes);
    }
    
    public synchronized void setRGBAnimation( byte animationEffect, List<Short> colors, BluetoothGatt gatt ) 
    {
    	List<Byte> payload = new ArrayList<Byte>( Arrays.asList( animationEffect, new Byte("5"), (byte)0xFF ) );
    	new AnimationPayloadManager(this, gatt).managePayload(payload, colors);
    }
    
    public synchronized void setBrightnessDefault(BluetoothGatt gatt)
    {
    	// A fixed ten-byte command written to the zone command characteristic without response.
    	byte[] startCommand = new byte[]{ 0x00, 0x03, 0x06, 0x06, (byte) 0x81, (byte) 0x9e, 0x06, 0x00, (byte) 0xFF, 0x00};
    	
    	manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND,startCommand,gatt);
    }
    
    public synchronized void stopAnimation(byte animationID,BluetoothGatt gatt)
    {
    	// A four-byte command with the animation ID in the second byte.
    	byte[] stopCommand = {0x00, animationID, 0x05, 0x00};
    	
    	manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND,stopCommand,gatt);
    }
    
    /**
     * The byte overload forces WRITE_TYPE_NO_RESPONSE before writing. A null value also makes it
     * return silently.
     */
    public synchronized void manageWriteChar(String charUUID,byte[] charValue,BluetoothGatt gatt)
	{	
		if (gatt == null) {return;}
		
		BluetoothGattService bgs = this.getControllerService(gatt);
		
		if (bgs == null) {return;}
		
		BluetoothGattCharacteristic bgc = bgs.getCharacteristic(UUID.fromString(charUUID));
		
		if(bgc == null || charValue == null) {return;}
        
        bgc.setValue(charValue);
        
        bgc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        
        writeCharacteristic(bgc, gatt);
	}
    
    // Write method to write a Gatt Characteristic to the device
    public synchronized boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic,BluetoothGatt gatt) 
    {
        if (gatt == null) 
        {
            return false;
        }
		return gatt.writeCharacteristic(characteristic);
    }
    
    /**
     * May issue both a read and a notification subscription for the same characteristic, depending
     * on its property bits. A characteristic with neither property is left untouched.
     */
    public synchronized void manageReadChracteristic(String charUUID, BluetoothGatt gatt)
    {
    	if (gatt == null) 
        { 
        	return; 
        }
	
		BluetoothGattService bgs = this.getControllerService(gatt);
		
		if (bgs == null) 
		{ 
			return;
		}
		
		BluetoothGattCharacteristic bgc = bgs.getCharacteristic(UUID.fromString(charUUID));
		
		if(bgc == null) 
		{
			return;
		}
		
		int properties = bgc.getProperties();
		
		if ( (properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
			readCharacteristic(bgc, gatt);
		
		if ( (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
			setCharacteristicNotification(bgc, true, gatt);
		
    }

    // Read method which requests information from a device based on the 
    // supplied Gatt Characteristic and broadcasts the result.
    public synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic,BluetoothGatt gatt) 
    {
        // Results reach onCharacteristicRead and are broadcast only on success.
        if (mBluetoothAdapter == null || gatt == null) 
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
        gatt.readCharacteristic(characteristic);
    }

    // Enables or disables notification for a Gatt Characteristic.
    public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, BluetoothGatt gatt) 
    {
        if (mBluetoothAdapter == null || gatt == null) 
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        
    	// This call only registers the characteristic locally; the descriptor write below is what
    	// changes the device.
    	gatt.setCharacteristicNotification(characteristic, enabled);
    	
    	// The device sends notifications only once its client configuration descriptor says so.
    	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
    	// Without that descriptor, notification is enabled only on the local side.
    	if (descriptor != null)
    	{
    		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    		gatt.writeDescriptor(descriptor);
    	}
    }

    /**
     * Returns null for a null gatt; otherwise the services from the last discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices(BluetoothGatt gatt)
    {
        if (gatt == null) 
        {
        	return null;
        }

        return gatt.getServices();
    }
    
    public void discoverServices(BluetoothGatt gatt)
    {
    	if (gatt == null) 
        { 
    		return; 
    	}
    	
    	// The logged boolean shows only whether discovery started; completion comes through
    	// onServicesDiscovered.
    	Log.i(TAG, "Attempting to start service discovery : " + gatt.discoverServices());
    }
    
    public BluetoothGattService getControllerService(BluetoothGatt gatt)
    {
    	if (gatt == null) 
    	{
    		return null;
    	}
    	
    	// Returns null until discovery has found the controller service, so every manage method
    	// does nothing before then.
    	return gatt.getService(UUID.fromString(MelmeFenGattAttributes.CONTROLLER_SERVICE.toUpperCase()));
    }
    
    public void readRssiSignal(BluetoothGatt gatt)
    {
    	if (gatt == null) 
    	{
    		return;
    	}
    	
    	// The value comes back through onReadRemoteRssi, which broadcasts it only on success.
    	gatt.readRemoteRssi();
    }
}

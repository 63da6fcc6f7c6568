/*
 * Receives Binder calls for the ISetup interface and turns each incoming transaction code into a
 * call on abstract methods that a concrete subclass implements. A caller gets an ISetup through
 * asInterface. That method hands back this object directly when it lives in the same process, and
 * otherwise wraps the remote binder in a SetupProxy. On the receiving side, onTransact checks the
 * interface token, reads the arguments from the data parcel in a fixed order and invokes the
 * matching method. It then writes a no-exception header followed by the result into the reply
 * parcel. The numeric codes and argument orders form a wire contract that both ends must share.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * Server-side base in which subclasses supply every ISetup method, while this class only does
 * parceling and dispatch; because it extends Binder, an instance can be handed to other processes
 * as an IBinder.
 */
public abstract class ISetupStub extends Binder implements ISetup {
   /**
    * Transaction codes, one per remote method, numbered 1 to 46. The switch in onTransact uses the
    * same numbers as literals, so a change to a code must be made both here and in the matching
    * case label, and on the calling side as well.
    */
   static final int TRANSACTION_1 = 1;
   static final int TRANSACTION_10 = 10;
   static final int TRANSACTION_11 = 11;
   static final int TRANSACTION_12 = 12;
   static final int TRANSACTION_13 = 13;
   static final int TRANSACTION_14 = 14;
   static final int TRANSACTION_15 = 15;
   static final int TRANSACTION_16 = 16;
   static final int TRANSACTION_17 = 17;
   static final int TRANSACTION_18 = 18;
   static final int TRANSACTION_19 = 19;
   static final int TRANSACTION_2 = 2;
   static final int TRANSACTION_20 = 20;
   static final int TRANSACTION_21 = 21;
   static final int TRANSACTION_22 = 22;
   static final int TRANSACTION_23 = 23;
   static final int TRANSACTION_24 = 24;
   static final int TRANSACTION_25 = 25;
   static final int TRANSACTION_26 = 26;
   static final int TRANSACTION_27 = 27;
   static final int TRANSACTION_28 = 28;
   static final int TRANSACTION_29 = 29;
   static final int TRANSACTION_3 = 3;
   static final int TRANSACTION_30 = 30;
   static final int TRANSACTION_31 = 31;
   static final int TRANSACTION_32 = 32;
   static final int TRANSACTION_33 = 33;
   static final int TRANSACTION_34 = 34;
   static final int TRANSACTION_35 = 35;
   static final int TRANSACTION_36 = 36;
   static final int TRANSACTION_37 = 37;
   static final int TRANSACTION_38 = 38;
   static final int TRANSACTION_39 = 39;
   static final int TRANSACTION_4 = 4;
   static final int TRANSACTION_40 = 40;
   static final int TRANSACTION_41 = 41;
   static final int TRANSACTION_42 = 42;
   static final int TRANSACTION_43 = 43;
   static final int TRANSACTION_44 = 44;
   static final int TRANSACTION_45 = 45;
   static final int TRANSACTION_46 = 46;
   static final int TRANSACTION_5 = 5;
   static final int TRANSACTION_6 = 6;
   static final int TRANSACTION_7 = 7;
   static final int TRANSACTION_8 = 8;
   static final int TRANSACTION_9 = 9;
   /**
    * Interface token. The constructor registers the same string and every case checks it, and
    * enforceInterface throws a SecurityException when a caller wrote a different token.
    */
   private static final String DESCRIPTOR = "com.elvora.control.ISetup";

   /**
    * Registers this object as the local implementation for the token, which lets
    * queryLocalInterface in asInterface find it and skip the proxy when caller and service share a
    * process.
    */
   public ISetupStub() {
      this.attachInterface(this, "com.elvora.control.ISetup");
   }

   /**
    * Converts a raw IBinder into an ISetup: null for a null binder, the local object itself when
    * it implements ISetup (calls then become plain method calls with no parceling), and otherwise
    * a proxy through which each call becomes a transaction.
    */
   public static ISetup asInterface(IBinder binder) {
      ISetup setup;
      if(binder == null) {
         setup = null;
      } else {
         IInterface localInterface = binder.queryLocalInterface("com.elvora.control.ISetup");
         // The instanceof test covers a local object registered under this token that does not
         // implement ISetup; such a binder falls through to the proxy branch.
         if(localInterface != null && localInterface instanceof ISetup) {
            setup = (ISetup)localInterface;
         } else {
            // A new proxy is built on every call for a remote binder; nothing is cached here.
            setup = new SetupProxy(binder);
         }
      }

      return setup;
   }

   /**
    * The stub is itself the binder that callers transact with, so it returns itself.
    */
   @Override
   public IBinder asBinder() {
      return this;
   }

   /**
    * Dispatches one incoming transaction and returns true for codes 1 to 46 and for the
    * interface-query code. Parcel reads are positional, so each case must read in exactly the
    * order the caller wrote; reading an int where a long was written shifts every later value.
    * writeNoException always precedes the result so the caller's exception check reads a clean
    * header first. If an implementation method throws, neither the header nor the result is
    * written.
    */
   @Override
   public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      boolean handled;
      switch(code) {
      // Boolean results go over the wire as an int, 1 for true and 0 for false, because the reply
      // uses writeInt.
      case 1: {
         data.enforceInterface("com.elvora.control.ISetup");
         String name = data.readString();
         boolean valid = this.isValidName(name);
         reply.writeNoException();
         byte flag;
         if(valid) {
            flag = 1;
         } else {
            flag = 0;
         }

         reply.writeInt(flag);
         handled = true;
         break;
      }
      case 2: {
         data.enforceInterface("com.elvora.control.ISetup");
         int index = data.readInt();
         int result = this.getStatusFor(index);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 3: {
         data.enforceInterface("com.elvora.control.ISetup");
         int result = this.getStatus();
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 4: {
         data.enforceInterface("com.elvora.control.ISetup");
         long time = this.getLastUpdateTime();
         reply.writeNoException();
         reply.writeLong(time);
         handled = true;
         break;
      }
      case 5: {
         data.enforceInterface("com.elvora.control.ISetup");
         // A String result may be null; writeString encodes null as a length of -1, so the caller
         // reads back null rather than an empty string.
         String list = this.getDeviceList();
         reply.writeNoException();
         reply.writeString(list);
         handled = true;
         break;
      }
      case 6: {
         data.enforceInterface("com.elvora.control.ISetup");
         int result = this.getVersion();
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 7: {
         data.enforceInterface("com.elvora.control.ISetup");
         String version = this.getSetupVersion();
         reply.writeNoException();
         reply.writeString(version);
         handled = true;
         break;
      }
      case 8: {
         data.enforceInterface("com.elvora.control.ISetup");
         String name = data.readString();
         Device[] devices = this.getDevicesByName(name);
         reply.writeNoException();
         // The flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, telling each Device's
         // writeToParcel that it is being written as a return value; the array goes out as its
         // length followed by the elements.
         reply.writeTypedArray(devices, 1);
         handled = true;
         break;
      }
      case 9: {
         data.enforceInterface("com.elvora.control.ISetup");
         // From here on, most device calls start with a long and then a String read in that order,
         // with an int index next when the method takes one.
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         int result = this.setDeviceType(id, name, index);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 10: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         String[] names = this.getDeviceNames(id, name);
         reply.writeNoException();
         // writeStringArray writes the count and then each String, and writes -1 for a null array.
         reply.writeStringArray(names);
         handled = true;
         break;
      }
      case 11: {
         data.enforceInterface("com.elvora.control.ISetup");
         int count = this.getCount();
         reply.writeNoException();
         reply.writeInt(count);
         handled = true;
         break;
      }
      case 12: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String[] options = this.getDeviceOptions(id, name, index);
         reply.writeNoException();
         reply.writeStringArray(options);
         handled = true;
         break;
      }
      case 13: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         int result = this.deleteDeviceAt(id, name, index);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 14: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         // The String value is read after the int, so for setDeviceBrand the parcel layout is
         // long, String, int, String.
         String value = data.readString();
         int result = this.setDeviceBrand(id, name, index, value);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 15: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         Device device = this.getDeviceAt(id, name, index);
         reply.writeNoException();
         // A nullable Device is sent behind a presence marker: int 1 followed by the flattened
         // Device, or only int 0 when the method returned null. For a null result, the reply holds
         // just the header and a single 0.
         if(device != null) {
            reply.writeInt(1);
            device.writeToParcel(reply, 1);
         } else {
            reply.writeInt(0);
         }

         handled = true;
         break;
      }
      case 16: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String value = data.readString();
         Device device = this.findDeviceByCode(id, name, index, value);
         reply.writeNoException();
         // Same presence-marker encoding as case 15; the extra String argument is read after the
         // index.
         if(device != null) {
            reply.writeInt(1);
            device.writeToParcel(reply, 1);
         } else {
            reply.writeInt(0);
         }

         handled = true;
         break;
      }
      case 17: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String value = data.readString();
         int result = this.updateDevice(id, name, index, value);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 18: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String[] labels = this.getDeviceLabelsAt(id, name, index);
         reply.writeNoException();
         reply.writeStringArray(labels);
         handled = true;
         break;
      }
      case 19: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         int count = this.countDevicesAt(id, name, index);
         reply.writeNoException();
         reply.writeInt(count);
         handled = true;
         break;
      }
      case 20: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int result = this.setDeviceName(id, name);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 21: {
         data.enforceInterface("com.elvora.control.ISetup");
         // Java evaluates arguments left to right, so the long is read before the String, matching
         // the order in which the caller wrote them.
         int result = this.deleteDevice(data.readLong(), data.readString());
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 22: {
         data.enforceInterface("com.elvora.control.ISetup");
         int mode = this.getMode();
         reply.writeNoException();
         reply.writeInt(mode);
         handled = true;
         break;
      }
      case 23: {
         data.enforceInterface("com.elvora.control.ISetup");
         boolean ready = this.isSetupReady();
         reply.writeNoException();
         // Same 1/0 int encoding for the boolean as in case 1.
         int flag = 0;
         if(ready) {
            flag = 1;
         }

         reply.writeInt(flag);
         handled = true;
         break;
      }
      case 24: {
         data.enforceInterface("com.elvora.control.ISetup");
         int result = this.removeDevice(data.readLong());
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 25: {
         data.enforceInterface("com.elvora.control.ISetup");
         String value = this.getDeviceValue(data.readLong(), data.readString());
         reply.writeNoException();
         reply.writeString(value);
         handled = true;
         break;
      }
      case 26:
         data.enforceInterface("com.elvora.control.ISetup");
         // The callback arrives as a strong binder reference and is turned back into an
         // ISetupReadyCallback with that interface's asInterface before registration; only the
         // no-exception header is written back.
         this.registerReadyCallback(ISetupReadyCallback.Stub.asInterface(data.readStrongBinder()));
         reply.writeNoException();
         handled = true;
         break;
      case 27:
         data.enforceInterface("com.elvora.control.ISetup");
         // Mirrors case 26: the same binder-to-interface conversion is applied before the call,
         // and no result value follows the header.
         this.unregisterReadyCallback(ISetupReadyCallback.Stub.asInterface(data.readStrongBinder()));
         reply.writeNoException();
         handled = true;
         break;
      case 28: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         String[] labels = this.getDeviceLabels(id, name);
         reply.writeNoException();
         reply.writeStringArray(labels);
         handled = true;
         break;
      }
      case 29: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         int[] ids = this.getDeviceIds(id, name, index);
         reply.writeNoException();
         // An int array is written as its length followed by the elements, with -1 as the length
         // for a null array.
         reply.writeIntArray(ids);
         handled = true;
         break;
      }
      case 30: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         int mode = this.getDeviceModeAt(id, name, index);
         reply.writeNoException();
         reply.writeInt(mode);
         handled = true;
         break;
      }
      case 31: {
         data.enforceInterface("com.elvora.control.ISetup");
         byte[] bytes = this.getDeviceData(data.readLong(), data.readString());
         reply.writeNoException();
         // The byte array is length-prefixed in the same way, with -1 for null.
         reply.writeByteArray(bytes);
         handled = true;
         break;
      }
      case 32: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         boolean active = this.isDeviceActive(id, name, index);
         reply.writeNoException();
         int flag = 0;
         if(active) {
            flag = 1;
         }

         reply.writeInt(flag);
         handled = true;
         break;
      }
      case 33: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         // Two extra ints follow the index and are passed on in read order as the fourth and fifth
         // arguments.
         int first = data.readInt();
         int second = data.readInt();
         Map map = this.getDeviceMapRange(id, name, index, first, second);
         reply.writeNoException();
         // writeMap flattens the raw Map with Parcel's generic value writer, so every key and
         // value must be a type Parcel can write.
         reply.writeMap(map);
         handled = true;
         break;
      }
      case 34: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         boolean enabled;
         // The boolean arrives as an int, and any nonzero value counts as true, so a caller that
         // writes 1 or 5 both enable.
         if(data.readInt() != 0) {
            enabled = true;
         } else {
            enabled = false;
         }

         int result = this.setDeviceEnabled(id, name, enabled);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 35: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         Map map = this.getDeviceMap(id, name);
         reply.writeNoException();
         reply.writeMap(map);
         handled = true;
         break;
      }
      case 36: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         Device device = this.getDevice(id, name);
         reply.writeNoException();
         if(device != null) {
            reply.writeInt(1);
            device.writeToParcel(reply, 1);
         } else {
            reply.writeInt(0);
         }

         handled = true;
         break;
      }
      case 37: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         String value = data.readString();
         Device device = this.findDeviceByName(id, name, value);
         reply.writeNoException();
         if(device != null) {
            reply.writeInt(1);
            device.writeToParcel(reply, 1);
         } else {
            reply.writeInt(0);
         }

         handled = true;
         break;
      }
      case 38: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int count = this.countDevices(id, name);
         reply.writeNoException();
         reply.writeInt(count);
         handled = true;
         break;
      }
      case 39: {
         data.enforceInterface("com.elvora.control.ISetup");
         // Arguments are read left to right: the long, then the String, then the callback binder,
         // which is converted with the discovery callback's asInterface before startDiscovery
         // runs.
         int result = this.startDiscovery(data.readLong(), data.readString(), BlasterDiscoveryCallback.Stub.asInterface(data.readStrongBinder()));
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 40: {
         data.enforceInterface("com.elvora.control.ISetup");
         int mode = this.getDeviceMode(data.readLong(), data.readString());
         reply.writeNoException();
         reply.writeInt(mode);
         handled = true;
         break;
      }
      case 41: {
         data.enforceInterface("com.elvora.control.ISetup");
         // Both Strings are read in order, so the first one read becomes the second parameter and
         // the next one read becomes the third.
         int result = this.setDeviceProperty(data.readLong(), data.readString(), data.readString());
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 42: {
         data.enforceInterface("com.elvora.control.ISetup");
         String description = this.getDeviceDescription(data.readLong(), data.readString());
         reply.writeNoException();
         reply.writeString(description);
         handled = true;
         break;
      }
      case 43: {
         data.enforceInterface("com.elvora.control.ISetup");
         String[] aliases = this.getDeviceAliases(data.readLong(), data.readString());
         reply.writeNoException();
         reply.writeStringArray(aliases);
         handled = true;
         break;
      }
      case 44: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String value = data.readString();
         int first = data.readInt();
         int second = data.readInt();
         // Cases 44 and 45 read the same six values; case 45 reads one more int, turns it into a
         // boolean and calls the seven-parameter overload. For example, a trailing 0 in case 45
         // passes false.
         int result = this.setDeviceCodeSet(id, name, index, value, first, second);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 45: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         String name = data.readString();
         int index = data.readInt();
         String value = data.readString();
         int first = data.readInt();
         int second = data.readInt();
         boolean flag;
         if(data.readInt() != 0) {
            flag = true;
         } else {
            flag = false;
         }

         int result = this.setDeviceCodeSet(id, name, index, value, first, second, flag);
         reply.writeNoException();
         reply.writeInt(result);
         handled = true;
         break;
      }
      case 46: {
         data.enforceInterface("com.elvora.control.ISetup");
         long id = data.readLong();
         // Five Strings follow the long and are passed positionally, so swapping two on the
         // sending side changes which parameter receives them without any error here.
         String first = data.readString();
         String second = data.readString();
         String third = data.readString();
         String fourth = data.readString();
         String fifth = data.readString();
         Device device = this.createDevice(id, first, second, third, fourth, fifth);
         reply.writeNoException();
         if(device != null) {
            reply.writeInt(1);
            device.writeToParcel(reply, 1);
         } else {
            reply.writeInt(0);
         }

         handled = true;
         break;
      }
      // Value of IBinder.INTERFACE_TRANSACTION. The reply carries only the descriptor string, with
      // no token check and no exception header, so a client can ask which interface this binder
      // implements.
      case 1598968902:
         reply.writeString("com.elvora.control.ISetup");
         handled = true;
         break;
      default:
         // Other codes go to Binder's own handling, which covers its built-in transactions and
         // returns false for codes it does not know.
         handled = super.onTransact(code, data, reply, flags);
      }

      return handled;
   }
}

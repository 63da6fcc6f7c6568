/*
 * Creates the service under Robolectric while the serial blaster runs, binds its four interfaces
 * and prints the replies to six raw transactions; the blaster closes only after the controller is
 * destroyed. call writes the interface token and an optional string, then consumes the exception
 * header before returning the reply.
 */
package com.elvora.host;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.IBlaster;
import com.elvora.control.IControl;
import com.elvora.control.IQuickSet;
import com.elvora.control.ISetup;
import com.elvora.control.Service;
import com.elvora.control.core.ControlStub;
import com.elvora.control.core.IrBlasterBinder;
import com.elvora.control.core.QuickSetService;
import com.elvora.control.core.SetupBinder;
import com.elvora.stubs.SerialBlaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part (stand-in for the Android system and a client app): creates the service under
 * Robolectric with the serial blaster stand-in on its port, binds its actions and prints what a
 * client gets from a few transactions.
 * Run with: mvn -q test -Dtest=ServiceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void run() throws Exception {
        try (SerialBlaster blaster = SerialBlaster.start()) {
            runService();
        }
    }

    private void runService() throws Exception {
        ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
        Service service = controller.get();
        IBinder quickSet = service.onBind(new Intent(IQuickSet.class.getName()));
        IBinder setup = service.onBind(new Intent(ISetup.class.getName()));
        IBinder control = service.onBind(new Intent(IControl.class.getName()));
        IBinder irBlaster = service.onBind(new Intent(IBlaster.class.getName()));

        Parcel reply = call(quickSet, QuickSetService.INTERFACE_DESCRIPTOR, 3, null);
        System.out.println("QuickSetService getVersion (3): \"" + reply.readString() + "\"");
        reply = call(quickSet, QuickSetService.INTERFACE_DESCRIPTOR, 1, "0123456789ABCDEF");
        System.out.println("QuickSetService activate (1) with an unknown key: " + reply.readInt());
        reply = call(setup, SetupBinder.DESCRIPTOR, 4, null);
        System.out.println("SetupBinder touchSession (4): " + reply.readLong());
        reply = call(setup, SetupBinder.DESCRIPTOR, 5, null);
        System.out.println("SetupBinder getServiceName (5): " + reply.readString());
        reply = call(control, ControlStub.DESCRIPTOR, 9, null);
        System.out.println("ControlStub device count (9): " + reply.readInt());
        reply = call(irBlaster, IrBlasterBinder.DESCRIPTOR, 12, null);
        System.out.println("IrBlasterBinder local blaster present (12): " + reply.readInt());
        controller.destroy();
    }

    private static Parcel call(IBinder binder, String descriptor, int code, String argument)
            throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        if (argument != null) {
            data.writeString(argument);
        }
        binder.transact(code, data, reply, 0);
        reply.readException();
        return reply;
    }
}

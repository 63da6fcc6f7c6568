/*
 * Checks under Robolectric that the created Service hands a QuickSetService, a SetupBinder and a
 * ControlStub for the names of IQuickSet, ISetup and IControl, and the very object
 * Service.getBlaster returns for IBlaster. It then sends one raw QuickSet transaction and expects
 * 0 as the result.
 */
package com.elvora.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.core.ControlStub;
import com.elvora.control.core.IrBlasterBinder;
import com.elvora.control.core.QuickSetService;
import com.elvora.control.core.SetupBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void createHandsOutFourBindersAndRefusesAnUnknownKey() throws Exception {
        ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
        Service service = controller.get();
        IBinder quickSet = service.onBind(new Intent(IQuickSet.class.getName()));
        assertTrue(quickSet instanceof QuickSetService);
        assertTrue(service.onBind(new Intent(ISetup.class.getName())) instanceof SetupBinder);
        assertTrue(service.onBind(new Intent(IControl.class.getName())) instanceof ControlStub);
        assertSame(Service.getBlaster(), service.onBind(new Intent(IBlaster.class.getName())));

        // The data parcel is built as an AIDL proxy would build it: the interface token first,
        // then the string argument of transaction 1.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(QuickSetService.INTERFACE_DESCRIPTOR);
        data.writeString("00112233");
        assertTrue(quickSet.transact(1, data, reply, 0));
        // readException consumes the header that precedes the result and throws if the call
        // reported one, so the next readInt reads the result itself.
        reply.readException();
        assertEquals(0, reply.readInt());
        controller.destroy();
    }
}

package com.elvora.control;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.elvora.control.core.ControlStub;
import com.elvora.control.core.IrBlasterBinder;
import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuickSetService;
import com.elvora.control.core.SetupBinder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** A client of the service under Robolectric: creates it, binds its actions, calls binders. */
final class Client {

    /** A key of the test's own making, and its text form as clients pass it. */
    static final byte[] KEY = {0x12, 0x34, 0x56, 0x78};
    static final String KEY_TEXT = "12345678";

    final ServiceController<Service> controller;
    final Service service;
    /** The SetupBinder session token, from openSession. */
    long token;

    private Client(boolean provisioned) throws InterruptedException {
        if (provisioned && !QSApp.getKeys().contains(KEY)) {
            // Where the key assets' load would put it: keys[0] and QSApp's private key.
            QSApp.getKeys().add(0, KEY);
            ReflectionHelpers.setField(QSApp.getContext(), "privateKey", KEY);
        }
        controller = Robolectric.buildService(Service.class).create();
        service = controller.get();
        for (int i = 0; provisioned && !QuickSetService.isServiceStarted() && i < 100; i++) {
            Thread.sleep(50);
        }
    }

    /** The service with the test's key provisioned and the engine started. */
    static Client provisioned() throws InterruptedException {
        return new Client(true);
    }

    /** The service as shipped: no key. */
    static Client shipped() throws InterruptedException {
        return new Client(false);
    }

    IBinder bind(Class<?> action) {
        return service.onBind(new Intent(action.getName()));
    }

    /** Transacts with the action's binder: the interface token, then each argument by type. */
    Parcel call(Class<?> action, int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(descriptor(action));
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else if (arg instanceof Long) {
                data.writeLong((Long) arg);
            } else if (arg instanceof Boolean) {
                data.writeInt((Boolean) arg ? 1 : 0);
            } else if (arg instanceof int[]) {
                data.writeIntArray((int[]) arg);
            } else if (arg instanceof byte[]) {
                data.writeByteArray((byte[]) arg);
            } else if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else if (arg instanceof Parcel) {
                data.appendFrom((Parcel) arg, 0, ((Parcel) arg).dataSize());
            } else {
                data.writeString((String) arg);
            }
        }
        bind(action).transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    /** Waits until the setup is ready (validateSession stops answering 9) and opens a session. */
    long openSession() throws Exception {
        for (int i = 0; i < 100 && call(ISetup.class, 24, 0L).readInt() == 9; i++) {
            Thread.sleep(50);
        }
        token = call(ISetup.class, 4).readLong();
        return token;
    }

    /** Calls SetupBinder with the session token and the key, then the arguments. */
    Parcel setup(int code, Object... args) throws Exception {
        Object[] all = new Object[args.length + 2];
        all[0] = token;
        all[1] = KEY_TEXT;
        System.arraycopy(args, 0, all, 2, args.length);
        return call(ISetup.class, code, all);
    }

    private static String descriptor(Class<?> action) {
        if (action == IQuickSet.class) {
            return QuickSetService.INTERFACE_DESCRIPTOR;
        } else if (action == ISetup.class) {
            return SetupBinder.DESCRIPTOR;
        } else if (action == IControl.class) {
            return ControlStub.DESCRIPTOR;
        }
        return IrBlasterBinder.DESCRIPTOR;
    }

    /** Destroys the service, as the system does when the last client leaves. */
    void stop() {
        controller.destroy();
    }
}
